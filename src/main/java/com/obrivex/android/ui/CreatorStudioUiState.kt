/*
 * Holds one immutable snapshot of the creator studio screen, pairing summary, works and
 * deployments with availability flags beside loading, error, busy-id and detail state.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CreatorDeployment
import com.obrivex.android.platform.CreatorStudioSummary
import com.obrivex.android.platform.CreatorWork

/**
 * All defaults give an empty, idle state with lastSyncedAt at 0.
 */
data class CreatorStudioUiState(
    val summary: CreatorStudioSummary? = null,
    val works: List<CreatorWork> = emptyList(),
    val deployments: List<CreatorDeployment> = emptyList(),
    val summaryAvailable: Boolean = false,
    val worksAvailable: Boolean = false,
    val deploymentsAvailable: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val moduleErrors: Map<String, String> = emptyMap(),
    val deploymentBusyIds: Set<Long> = emptySet(),
    val notice: String? = null,
    val detail: CreatorWorkDetailUiState? = null,
    val lastSyncedAt: Long = 0L,
)
