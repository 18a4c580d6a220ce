/*
 * Shows a Compose dialog that takes the user through account deletion. They answer an image
 * captcha to request a deletion SMS, enter the six-digit SMS code, tick an acknowledgement and
 * type a confirmation word, and only then does the destructive button turn on. Local state lives
 * in remembered variables. The view model's busy flow turns off every control and blocks dismissal
 * while a request runs. Network work goes through three vm callbacks: loadPasswordCaptcha,
 * sendAccountDeletionSms and deleteAccount. A successful send starts a 60-second countdown, and a
 * successful deletion closes the dialog and shows a toast.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.HumanCaptcha
import com.obrivex.android.platform.PasswordSmsChallenge

import kotlinx.coroutines.delay

/**
 * 账号注销对话框：图形验证码、注销短信验证码、确认文本与不可恢复提示。
 * 注销成功后关闭弹窗并提示关联数据正在自动清理。
 */
@Composable
internal fun AccountDeletionDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // busy comes from the view model, so it also reflects requests started outside this dialog,
    // and every enabled flag below checks it.
    val busy by vm.accountSecurityActionBusy.collectAsState()
    var captcha by remember { mutableStateOf<HumanCaptcha?>(null) }
    var captchaAnswer by remember { mutableStateOf("") }
    var loadingCaptcha by remember { mutableStateOf(false) }
    var challenge by remember { mutableStateOf<PasswordSmsChallenge?>(null) }
    var code by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var acknowledged by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Seconds left before another SMS can be requested; zero means sending is allowed and the
    // captcha section is visible.
    var resendRemaining by remember { mutableStateOf(0) }

    // Clears the current image and answer before loading, so the send button stays off until a new
    // captcha arrives. A load error message, if any, replaces the shown error.
    fun refreshCaptcha() {
        loadingCaptcha = true
        captcha = null
        captchaAnswer = ""
        vm.loadPasswordCaptcha { result, errorMessage ->
            captcha = result
            errorMessage?.let { error = it }
            loadingCaptcha = false
        }
    }

    // Keyed on Unit, so the first captcha loads once when the dialog enters composition.
    LaunchedEffect(Unit) { refreshCaptcha() }
    // Keyed on the countdown value, so each decrement restarts the effect. From 60 this ticks
    // roughly once per second and stops at 0, when the branch no longer runs.
    LaunchedEffect(resendRemaining) {
        if (resendRemaining > 0) {
            delay(1000)
            resendRemaining -= 1
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("注销账号") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("验证并确认后，账号立即停用并退出所有设备，不再设置冷静期，也不需要发邮件。此操作不可撤销。")
                Text("你发布的作品、帖子和评论将下架或删除，个人资料及关联资源由系统自动清理，最长 15 个工作日内完成；依法必须留存的交易、安全及审计记录将限制处理。请先保存需要的数据并处理未完成的交易。")
                // While the countdown runs, the captcha image, its answer field and the refresh
                // button are hidden.
                if (resendRemaining == 0) {
                    captcha?.let { item ->
                        CaptchaImage(
                            dataUrl = item.imageDataUrl,
                            description = "注销图形验证码",
                            modifier = Modifier.size(width = 150.dp, height = 50.dp),
                        )
                    }
                    // Answers are uppercased, stripped of non-letter/digit characters and capped
                    // at 5; for example "ab-c12x" becomes "ABC12". The send button needs exactly 5
                    // characters.
                    OutlinedTextField(
                        value = captchaAnswer,
                        onValueChange = { captchaAnswer = it.uppercase().filter(Char::isLetterOrDigit).take(5) },
                        enabled = !busy,
                        label = { Text("图形验证码") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    TextButton(
                        onClick = { refreshCaptcha() },
                        enabled = !busy && !loadingCaptcha,
                        shape = AppCorners.control,
                    ) {
                        Text(if (loadingCaptcha) "正在加载…" else "换一张图形验证码")
                    }
                }
                // The null check on captcha is a second guard; the enabled condition already needs
                // a loaded captcha and a 5-character answer.
                OutlinedButton(
                    onClick = {
                        val currentCaptcha = captcha ?: return@OutlinedButton
                        error = ""
                        vm.sendAccountDeletionSms(currentCaptcha, captchaAnswer) { nextChallenge, errorMessage ->
                            nextChallenge?.let {
                                challenge = it
                                code = ""
                                resendRemaining = 60
                            }
                            // A new captcha is requested after every send attempt, success or
                            // failure, so the used answer is cleared. The error is then set to the
                            // send outcome, or blank on success.
                            refreshCaptcha()
                            error = errorMessage.orEmpty()
                        }
                    },
                    enabled = !busy &&
                        !loadingCaptcha &&
                        resendRemaining == 0 &&
                        captcha != null &&
                        captchaAnswer.length == 5,
                    shape = AppCorners.control,
                ) {
                    Text(if (resendRemaining > 0) "${resendRemaining}秒后可重发" else "发送注销验证码")
                }
                challenge?.let {
                    Text("注销验证码已发送至 ${it.maskedPhone}，请及时填写。登录或修改密码的验证码不能用于注销。")
                }
                // Only ASCII digits are kept, up to six; the confirm button needs exactly six.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(6) },
                    enabled = !busy,
                    label = { Text("注销验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = acknowledged,
                        onCheckedChange = { acknowledged = it },
                        enabled = !busy,
                    )
                    Text(
                        text = "我已了解账号注销不可恢复，并确认清理账号和已发布内容。",
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                // Input is capped at 6 characters, the length of "DELETE". The confirm button
                // needs an exact, case-sensitive match with that word or its Chinese equivalent,
                // so "delete" does not count.
                OutlinedTextField(
                    value = confirmation,
                    onValueChange = { confirmation = it.take(6) },
                    enabled = !busy,
                    label = { Text("输入 DELETE") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    error = ""
                    vm.deleteAccount(code, confirmation) { ok, errorMessage ->
                        if (ok) {
                            // The dialog closes before the toast, so the success message appears
                            // without the dialog.
                            onDismiss()
                            showToast("账号已停用并退出登录，关联数据正在自动清理")
                        } else {
                            // On failure the dialog stays open with its inputs kept, so the user
                            // can correct them and retry.
                            error = errorMessage.orEmpty()
                        }
                    }
                },
                enabled = !busy &&
                    acknowledged &&
                    challenge != null &&
                    code.length == 6 &&
                    (confirmation == "DELETE" || confirmation == "删除"),
                shape = AppCorners.control,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                Text(if (busy) "正在注销…" else "确认永久注销")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy, shape = AppCorners.control) { Text("取消") }
        },
    )
}
