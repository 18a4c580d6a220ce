package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.QrWebLoginApproval

/** The QR web login dialog's title: confirmed, waiting for confirmation, or nothing scanned yet. */
internal fun loginQrDialogTitle(done: Boolean, hasTicket: Boolean): String = when {
    done -> "网页登录已确认"
    hasTicket -> "确认网页登录"
    else -> "扫码登录网页"
}

/** What the dialog shows: the account, the browser asking to sign in, the time left and any error. */
@Composable
internal fun QrWebLoginDialogBody(
    accountName: String,
    expired: Boolean,
    done: Boolean,
    scanning: Boolean,
    approval: QrWebLoginApproval?,
    now: Long,
    error: String?,
    busy: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("登录账号：$accountName")
        when {
            done -> Text("网页已登录，可以回到电脑继续使用。")
            scanning -> Text("正在打开扫码页面…")
            approval == null -> if (busy) Text("正在核对登录设备…") else Text("请扫描网页上的登录二维码。")
            expired -> Text("二维码已过期，请刷新网页后重新扫描。")
            else -> {
                Text("浏览器：${approval.browserName}")
                Text("系统：${approval.operatingSystem}")
                Text("网络：${approval.networkHint}")
                Text("剩余 ${((approval.expiresAtMillis - now).coerceAtLeast(0) + 999) / 1000} 秒，确认后该网页将登录你的账号。")
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
internal fun AsyncAppButton(text: String, enabled: Boolean, onClick: () -> Unit, minWidth: Dp, height: Dp) {
    ConfirmationButton(onClick = onClick, modifier = Modifier.widthIn(min = minWidth).height(height), enabled = enabled, primary = false) {
        Text(text)
    }
}

/** Opens the scanner again unless a request or scan is in flight; the dialog stays hidden until it returns. */
internal fun launchScanner(
    scan: () -> Unit,
    busyState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    scannerReturnedState: MutableState<Boolean>,
) {
    if (busyState.value || scanningState.value) return
    errorState.value = null
    scannerReturnedState.value = false
    scanningState.value = true
    scan()
}
