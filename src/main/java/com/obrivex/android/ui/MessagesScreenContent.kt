/*
 * Builds the messages pane as an embedded DirectMessagesScreen whose conversation choice is
 * written into shared selectedSource state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp

/**
 * While selectedSource holds a value, the pane's semantics are cleared, so accessibility services
 * skip it. Its back handling is on only when backEnabled is true and nothing is selected. The
 * selection callback is remembered per state object, so it stays stable across recompositions.
 */
@Composable
internal fun rememberMessagesScreenContent(
    backEnabled: Boolean,
    vm: AppViewModel,
    bottomInset: Dp,
    onMenu: (() -> Unit)?,
    selectedSource: MutableState<String?>,
    onCloseConversation: () -> Unit,
    onOpenPeerProfile: (String) -> Unit,
    onRequestLogin: () -> Unit,
    onBack: () -> Unit,
): @Composable () -> Unit = {
    DirectMessagesScreen(
        vm = vm,
        modifier = Modifier
            .fillMaxSize()
            .let { modifier -> if (selectedSource.value != null) modifier.clearAndSetSemantics { } else modifier },
        bottomInset = bottomInset,
        onMenu = onMenu,
        embeddedPane = true,
        onSelectConversation = remember(selectedSource) { { selectedSource.value = it } },
        onCloseConversation = onCloseConversation,
        onOpenPeerProfile = onOpenPeerProfile,
        backEnabled = backEnabled && selectedSource.value == null,
        onRequestLogin = onRequestLogin,
        onBack = onBack,
    )
}
