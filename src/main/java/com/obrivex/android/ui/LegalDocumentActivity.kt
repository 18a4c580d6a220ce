/*
 * Resolves the "document" intent extra (missing becomes an empty string) to a document type and
 * closes at once unless that type is published. Otherwise it shows the page full screen inside the
 * app theme, passing finish as the page's close action.
 */
package com.obrivex.android.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.obrivex.android.platform.publishedDocumentTypes

class LegalDocumentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val documentType = resolveLegalDocumentTarget(intent.getStringExtra("document").orEmpty())
        if (documentType !in publishedDocumentTypes) {
            finish()
            return
        }
        setContent {
            ObriVexTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The !! relies on the membership check above having already rejected any type
                    // not in publishedDocumentTypes.
                    PublishedDocumentPage(documentType!!, documentTitle(documentType), ::finish)
                }
            }
        }
    }
}
