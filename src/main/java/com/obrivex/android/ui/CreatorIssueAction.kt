package com.obrivex.android.ui

/** A labelled action that can be shown enabled or disabled and runs [run] when triggered. */
data class CreatorIssueAction(
    val label: String,
    val enabled: Boolean = true,
    val run: () -> Unit,
)
