/*
 * Content-report screen state; defaults mean no target, blank requestKey, not busy, no error and
 * no receipt yet.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ContentReportReceipt
import com.obrivex.android.platform.ContentReportTarget

data class ContentReportUiState(
    val target: ContentReportTarget? = null,
    val requestKey: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val receipt: ContentReportReceipt? = null,
)
