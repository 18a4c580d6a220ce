package com.obrivex.android.platform

/**
 * fromWire maps null, blank and unrecognised values to UNKNOWN instead of throwing.
 */
enum class ContentReportStatus {
    PENDING,
    REVIEWING,
    RESOLVED,
    DISMISSED,
    APPEALED,
    UNKNOWN,
    ;

    companion object {
        // Maps wire aliases first, then exact names; anything else is UNKNOWN.
        fun fromWire(value: String?): ContentReportStatus =
            when (value?.trim()?.uppercase()) {
                "OPEN" -> PENDING
                "CONTENT_REMOVED", "ACCOUNT_SUSPENDED" -> RESOLVED
                else -> entries.firstOrNull { it.name == value?.trim()?.uppercase() } ?: UNKNOWN
            }
    }
}
