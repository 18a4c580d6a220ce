/*
 * Bundles thread data with composables that draw each thread and a status area.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable

internal class WorkCommentListContent(
    val threads: List<WorkCommentThread>,
    val thread: @Composable (WorkCommentThread) -> Unit,
    val status: @Composable () -> Unit,
)
