/*
 * Describes one work's detail view: releases and audit, each with an availability flag, plus
 * loading and error, with an empty workId by default.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CreatorRelease
import com.obrivex.android.platform.CreatorWorkAudit

data class CreatorWorkDetailUiState(
    val workId: String = "",
    val releases: List<CreatorRelease> = emptyList(),
    val audit: CreatorWorkAudit? = null,
    val releasesAvailable: Boolean = false,
    val auditAvailable: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
