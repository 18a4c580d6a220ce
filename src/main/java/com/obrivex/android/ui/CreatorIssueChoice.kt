package com.obrivex.android.ui

/** A choice with a title and text, an optional action and help action, and optional extra labelled steps. */
data class CreatorIssueChoice(
    val title: String,
    val text: String,
    val action: CreatorIssueAction? = null,
    val help: String = "",
    val helpAction: CreatorIssueAction? = null,
    val destructive: Boolean = false,
    val extraSteps: List<Pair<String, CreatorIssueAction>> = emptyList(),
)
