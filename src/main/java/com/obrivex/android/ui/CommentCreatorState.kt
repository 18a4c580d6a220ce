package com.obrivex.android.ui

/** UI verification state for the distinct visible comment authors. */
data class CommentCreatorState(
    val verified: Set<String>,
    val ready: Boolean,
    val error: Boolean,
    val retry: () -> Unit
)
