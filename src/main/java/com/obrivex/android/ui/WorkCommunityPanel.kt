package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.WorkCommunity

// Full-width dialog for picking a work community; keeps the caller's density and a
// remembered directory state and hands them to the picker content.
@Composable
fun WorkCommunityPicker(
    vm: AppViewModel,
    allowExchange: Boolean = false,
    onChoose: (WorkCommunity) -> Unit,
    onClose: () -> Unit,
) {
    // Read before entering the dialog so the content lays out with the caller's density instead of
    // the dialog window's own.
    val density = LocalDensity.current
    // Held here rather than inside the dialog content, so it lives with the picker's composition.
    val state = remember { WorkCommunityDirectoryState() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        CompositionLocalProvider(LocalDensity provides density) {
            WorkCommunityPickerContent(vm, state, allowExchange, onChoose, onClose)
        }
    }
}
