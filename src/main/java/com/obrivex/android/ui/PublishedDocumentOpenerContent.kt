/*
 * Shows the chosen document, using the published-document page for types in publishedDocumentTypes
 * and the privacy web page otherwise; closing either page clears the shared type state.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.publishedDocumentTypes

internal class PublishedDocumentOpenerContent(
    private val selected: String,
    private val type: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        if (selected in publishedDocumentTypes) {
            PublishedDocumentPage(selected, documentTitle(selected), { type.value = null })
        } else {
            PrivacyWebPage(selected) { type.value = null }
        }
    }
}
