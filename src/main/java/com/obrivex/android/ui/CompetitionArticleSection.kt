/*
 * Groups a run of document nodes under an optional heading node.
 */
package com.obrivex.android.ui

internal data class CompetitionArticleSection(
    val heading: DocumentNode?,
    val nodes: List<DocumentNode>
)
