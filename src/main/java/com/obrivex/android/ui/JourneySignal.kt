/*
 * Immutable record of one journey event, with workId optional.
 */
package com.obrivex.android.ui

internal data class JourneySignal(
    val type: String,
    val page: String,
    val stage: String,
    val sequence: Long,
    val workId: String? = null,
)
