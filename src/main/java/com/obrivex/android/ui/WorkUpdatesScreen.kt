/*
 * Shows the full update feed of a work beneath a header row holding a back button and a title. The
 * feed is WorkUpdatesContent with preview off. Its login and read callbacks call close before
 * forwarding, so this screen is dismissed before the next action runs.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppVersionRecord

// 全部更新页：标题行 + 复用 WorkUpdatesContent 的完整更新流。
@Composable
fun WorkUpdates(
    vm: AppViewModel,
    workId: String,
    versions: List<AppVersionRecord>,
    ownerId: String,
    close: () -> Unit,
    onLogin: () -> Unit,
    onRead: (String) -> Unit,
) {
    // Fills the screen and insets all content, the header included, away from system bars and
    // display cutouts.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses 4dp of horizontal padding, and centres the children vertically so the button and
        // title line up.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A back press only calls close, without triggering the login or read callbacks.
            AppBackButton(close)
            Text("全部更新", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // preview = false：完整 feed。
        WorkUpdatesContent(
            vm = vm,
            workId = workId,
            versions = versions,
            ownerId = ownerId,
            preview = false,
            0,
            onLogin = { close(); onLogin() },
            onRead = { close(); onRead(it) },
            onMore = {},
        )
    }
}
