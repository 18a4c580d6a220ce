/*
 * Shows why the account is restricted and, when it can be appealed, lets the user type an appeal
 * and send it through the given suspend function. The typed text, the in-progress and submitted
 * flags and the error message live in Compose state. The submit button's coroutine updates these
 * flags, and they then decide which controls are enabled and which status lines appear.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AccountRestriction
import com.obrivex.android.platform.formatDateTime
import com.obrivex.android.platform.parseComplianceInstant
import kotlinx.coroutines.launch

@Composable
fun AccountRestrictionScreen(
    restriction: AccountRestriction,
    submit: suspend (String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each of these four states is keyed on the restriction, so passing a different restriction
    // resets the text, both flags and the error.
    var content by remember(restriction) { mutableStateOf("") }
    var submitting by remember(restriction) { mutableStateOf(false) }
    var submitted by remember(restriction) { mutableStateOf(false) }
    var error by remember(restriction) { mutableStateOf<String?>(null) }

    // The handler always intercepts system back, and while a submission is running the press is
    // swallowed instead of navigating away.
    PlatformBackHandler(enabled = true) {
        if (!submitting) onBack()
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("账号封禁与申诉", style = MaterialTheme.typography.headlineSmall)
            Text("封禁原因：${restriction.reason}")
            Text(
                when (val expiresAt = restriction.expiresAt) {
                    null -> "解封时间暂不可用"
                    "" -> "永久封禁"
                    else -> parseComplianceInstant(expiresAt)?.let { "解封时间：${formatDateTime(it)}" } ?: "解封时间暂不可用"
                },
            )
            Text("申诉不会恢复登录或其他账号权限；原有账号与内容保留。")
            // The appeal form appears only when appealToken is non-null and non-blank and
            // suspensionId is non-blank. Otherwise the user is told to re-verify the login.
            if (!restriction.appealToken.isNullOrBlank() && restriction.suspensionId.isNotBlank()) {
                OutlinedTextField(
                    value = content,
                    onValueChange = { if (it.length <= 2000) content = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting && !submitted,
                    label = { Text("申诉说明") },
                    supportingText = { Text("${content.length}/2000") },
                    minLines = 4,
                )
                Button(
                    onClick = {
                        if (submitting || submitted) return@Button
                        submitting = true
                        error = null
                        scope.launch {
                            try {
                                submit(content)
                                submitted = true
                            } catch (t: Throwable) {
                                // Cancellation is rethrown so it keeps propagating through the
                                // coroutine instead of being shown as an error.
                                if (t is kotlinx.coroutines.CancellationException) throw t
                                // A failure with no message still produces a visible error through
                                // the fallback text.
                                error = t.message ?: "申诉提交失败"
                            } finally {
                                // Clearing the flag here runs on success, failure and cancellation
                                // alike, which re-enables the back handler and the return button.
                                submitting = false
                            }
                        }
                    },
                    enabled = !submitting && !submitted && content.isNotBlank(),
                ) {
                    if (submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(if (submitted) "已提交" else "提交申诉")
                    }
                }
            } else {
                Text("请返回后重新验证被封禁账号的登录身份；仍无法申诉时可通过帮助中心联系平台。")
            }
            if (submitted) {
                Text("申诉已提交，请等待平台核查。")
            }
            error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // This button is disabled during submission, matching the back handler so the screen
            // cannot be left mid-request.
            OutlinedButton(onClick = onBack, enabled = !submitting) { Text("返回认证页") }
        }
    }
}
