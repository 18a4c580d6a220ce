/*
 * Maps server status strings onto a fixed set of moderation states, with UNKNOWN as the fallback.
 */
package com.obrivex.android.platform

import java.util.Locale

enum class CommunityModerationStatus {
    PUBLISHED, APPROVED, MANUAL_REVIEW, REJECTED, PENDING, DRAFT, ARCHIVED, WITHDRAWN, DELETED, NOT_SUBMITTED, UNKNOWN;

    companion object {
        /**
         * Trims and uppercases the value first, then applies aliases (PENDING_REVIEW becomes
         * MANUAL_REVIEW, not PENDING) before exact name matching.
         */
        fun fromWire(value: String?): CommunityModerationStatus =
            when (value?.trim()?.uppercase(Locale.ROOT)) {
                "PUBLISHED", "VISIBLE" -> PUBLISHED
                "NEEDS_REVIEW", "PENDING_REVIEW", "MANUAL_REVIEW" -> MANUAL_REVIEW
                else -> entries.firstOrNull { it.name == value?.trim()?.uppercase(Locale.ROOT) } ?: UNKNOWN
            }
    }
}
