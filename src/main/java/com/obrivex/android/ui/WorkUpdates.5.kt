package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.AppVersionRecord

// Keeps the dialog and read-count state per work and shows the full-screen dialog while it is open.
@Composable
fun WorkUpdates(
    vm: AppViewModel,
    workId: String,
    versions: List<AppVersionRecord> = emptyList(),
    ownerId: String = "",
    onLogin: () -> Unit = { showToast("请先登录") },
    onRead: (String) -> Unit,
) {
    // Keyed on workId, so switching to another work starts with the dialog closed instead of
    // carrying an open one over.
    var dialogShown by remember(workId) { mutableStateOf(false) }
    // Also keyed on workId; starts at 0 for each work and rises by one per dialog close.
    var readCount by remember(workId) { mutableStateOf(0) }
    WorkUpdatesContent(
        model = vm,
        workId = workId,
        versions = versions,
        ownerId = ownerId,
        enabled = true,
        readCount = readCount,
        onLogin = onLogin,
        onRead = onRead,
    ) {
        dialogShown = true
    }
    if (dialogShown) {
        // Shared by the system dismiss request and the content's own close, so both paths bump
        // readCount.
        val dismissDialog = {
            dialogShown = false
            readCount += 1
        }
        // usePlatformDefaultWidth is off so fillMaxSize below can fill the screen.
        Dialog(
            onDismissRequest = dismissDialog,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                WorkUpdatesSurfaceContent(vm, workId, versions, ownerId, onDismiss = dismissDialog, onLogin = onLogin, onRead = onRead)
            }
        }
    }
}
