/*
 * Pairs a source string with its optional parsed nodes and image strings.
 */
package com.obrivex.android.ui

private data class ParsedWorkDocument(
    val source: String,
    val nodes: List<DocumentNode>?,
    val images: List<String>
)
