/*
 * Holds one text span and the marks on it, with no marks by default.
 */
package com.obrivex.android.ui

internal data class DocumentRun(
    val text: String,
    val marks: List<DocumentMark> = emptyList(),
)
