/*
 * Bundles optional vote state with busy and syncing flags and an optional error.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.WorkVoteState

data class WorkVoteUi(
    val state: WorkVoteState? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val syncing: Boolean = false,
)
