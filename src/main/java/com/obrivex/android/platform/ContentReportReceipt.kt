package com.obrivex.android.platform

/**
 * Holds a report's id, status and duplicate flag.
 */
data class ContentReportReceipt(
    val id: String,
    val status: ContentReportStatus,
    val duplicate: Boolean,
    val submittedAt: String = "",
    val message: String = "",
)
