/*
 * Click handler that copies the stored URL to the clipboard as an AnnotatedString, then calls
 * showToast with a confirmation text.
 */
package com.obrivex.android.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyUrlAction(
    private val clipboard: ClipboardManager,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(url))
        showToast("地址已复制")
    }
}
