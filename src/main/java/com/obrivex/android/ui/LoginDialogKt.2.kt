package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Drops the typed code and goes back to the phone step, along with the model's login state.
 */
private fun resetCodeEntry(
    model: AppViewModel,
    code: MutableState<String>,
    showCodeStep: MutableState<Boolean>,
) {
    code.value = ""
    showCodeStep.value = false
    model.resetLogin()
}

private fun onPhoneChange(
    page: LoginFormPage,
    model: AppViewModel,
    phone: MutableState<String>,
    code: MutableState<String>,
    showCodeStep: MutableState<Boolean>,
    value: String,
) {
    phone.value = value
    // A changed phone number invalidates the code that was already requested.
    if (page.codeStep) {
        code.value = ""
        model.resetLogin()
        showCodeStep.value = false
    }
}

private fun refreshCaptcha(model: AppViewModel, captcha: MutableState<String>) {
    captcha.value = ""
    model.loadCaptcha()
}

private fun submitLogin(
    page: LoginFormPage,
    form: LoginForm,
    model: AppViewModel,
    phoneValid: Boolean,
    password: MutableState<String>,
    captcha: MutableState<String>,
    account: MutableState<String>,
    code: MutableState<String>,
    phone: MutableState<String>,
    keepLogin: MutableState<Boolean>,
) {
    // Password fallback is checked before the code step, so it wins when both flags are set.
    if (page.passwordFallback) {
        if (password.value.isBlank()) {
            showToast("请填写登录密码")
            return
        }
        // A captcha answer is useless without the key and image it belongs to, so submitting waits
        // until both are loaded.
        if (form.captchaLoading || form.captchaKey.isBlank() || form.captchaImage.isBlank()) {
            showToast("请先等待图形验证码加载完成")
            return
        }
        if (captcha.value.length != 5) {
            showToast("请输入 5 位图形验证码")
            return
        }
        // Password login sends the account field, not the phone field, so it does not need a valid
        // phone number.
        model.loginByPassword(account.value, password.value, form.captchaKey, captcha.value)
    } else if (page.codeStep) {
        if (!phoneValid) {
            showToast("请输入正确的手机号")
            return
        }
        if (code.value.length != 6) {
            showToast("请输入 6 位短信验证码")
            return
        }
        model.verifyCode(phone.value, code.value, keepLogin.value)
    } else {
        if (!phoneValid) {
            showToast("请输入正确的手机号")
            return
        }
        // Keep-login is sent only outside register mode, so registering never asks the model to
        // keep the session.
        model.submitPhoneLogin(phone.value, keepLogin.value && !page.registerMode)
    }
}

private fun switchToCodeLogin(
    form: LoginForm,
    model: AppViewModel,
    passwordFallback: MutableState<Boolean>,
    showCodeStep: MutableState<Boolean>,
    password: MutableState<String>,
    captcha: MutableState<String>,
) {
    passwordFallback.value = false
    // Return to the code step only if a code was already sent; otherwise the phone step shows
    // again.
    showCodeStep.value = form.codeSent
    password.value = ""
    captcha.value = ""
    model.clearLoginCaptcha()
}

private fun toggleRegisterMode(
    page: LoginFormPage,
    model: AppViewModel,
    registerMode: MutableState<Boolean>,
    passwordFallback: MutableState<Boolean>,
    showCodeStep: MutableState<Boolean>,
    password: MutableState<String>,
    code: MutableState<String>,
    captcha: MutableState<String>,
) {
    // The new mode is flipped from the page snapshot, and every step and typed secret is cleared
    // so no half-finished flow carries over.
    registerMode.value = !page.registerMode
    passwordFallback.value = false
    showCodeStep.value = false
    password.value = ""
    code.value = ""
    captcha.value = ""
    model.resetLogin()
}

@Composable
fun InitialPasswordDialog(
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            // The password must be 8 to 72 characters long and match its confirmation.
            TextButton(onClick = { onSubmit(password.value, confirm.value) }, enabled = !busy && password.value.length in 8..72 && password.value == confirm.value, shape = AppCorners.control) {
                Text(if (busy) "保存中..." else "保存并登录")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy, shape = AppCorners.control) { Text("取消") } },
        title = { Text("设置登录密码") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("当前账号尚未设置密码，请设置后完成登录。")
                Spacer(Modifier.height(16.dp))
                BlendField(password.value, { password.value = it }, "登录密码（至少 8 位）", Icons.Default.Lock, KeyboardType.Password, true, !busy)
                Spacer(Modifier.height(10.dp))
                BlendField(confirm.value, { confirm.value = it }, "确认登录密码", Icons.Default.Lock, KeyboardType.Password, true, !busy)
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
