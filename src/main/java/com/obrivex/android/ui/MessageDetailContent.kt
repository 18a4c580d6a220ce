/*
 * Shows the detail page for an opened message, where copy and share both use the title and body
 * joined by a newline.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp

@Composable
internal fun MessageDetailContent(
    opened: SystemMessage,
    backEnabled: Boolean,
    bottomInset: Dp,
    selectedMessage: MutableState<SystemMessage?>,
    clipboard: ClipboardManager,
) {
    // Back only sets the shared selectedMessage to null; copy also shows a toast, and page motion
    // needs both backEnabled and the composition-local flag.
    MessageDetailPage(
        opened = opened,
        onBack = { selectedMessage.value = null },
        onCopy = {
            clipboard.setText(AnnotatedString(opened.title + "\n" + opened.body))
            showToast("已复制")
        },
        onShare = { shareText(opened.title + "\n" + opened.body) {} },
        modifier = Modifier
            .background(AppPalette.surface)
            .padding(bottom = bottomInset),
        pageMotionActive = backEnabled && LocalPageMotionActive.current,
    )
}
