/*
 * Renders the login form body in Compose from the flags of a LoginFormPage and a LoginForm
 * snapshot, and turns taps and typing into writes on the caller's MutableState holders and calls
 * on AppViewModel. Data flows one way: the page flags choose what is laid out, and the handlers
 * either flip local states (password mode, register mode, captcha step) or ask the model to reset,
 * load a captcha, send a code or verify one. Plain functions below repeat the same submit, reset
 * and mode-switch steps as calls that need no composition. A separate dialog collects and confirms
 * the first password for an account that has none.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/*
 * Body of the login form: the method chooser with the guest entry, carrier login,
 * phone or account fields, the captcha and SMS code steps, and the action buttons.
 */
@Composable
internal fun LoginScreenLoginForm(
    form: LoginForm,
    model: AppViewModel,
    guestExpanded: MutableState<Boolean>,
    pendingPhone: String,
    carrierLauncher: CarrierLoginLauncher,
    loginAccount: MutableState<String>,
    loginPhone: MutableState<String>,
    loginSmsCode: MutableState<String>,
    captchaStep: MutableState<Boolean>,
    captchaAnswer: MutableState<String>,
    agreedTerms: MutableState<Boolean>,
    loginPhoneValid: Boolean,
    passwordMode: MutableState<Boolean>,
    showGuestReRegisterConfirm: MutableState<Boolean>,
    showGuestStateConfirm: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
    loginPassword: MutableState<String>,
    canSendSms: Boolean,
    page: LoginFormPage,
    modifier: Modifier = Modifier,
) {
    // An account waiting for its first password gets this single notice. The early return skips
    // every field and button below, so no login action can start from this page.
    if (page.needsInitialPassword) {
        Text(
            text = "完成密码设置后即可登录",
            modifier = modifier,
            color = MaterialTheme.colorScheme.onBackground,
        )
        return
    }

                Column(
                    modifier = modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The back button appears on every page except the method chooser. It resets
                    // the model's login state first and then sets guestExpanded to true. The phone
                    // login button further down sets the same flag to false.
                    if (!page.choosingMethod) {
                        TextButton(
                            onClick = {
                                model.resetLogin()
                                guestExpanded.value = true
                            },
                            enabled = !form.busy,
                        ) { Text("返回") }
                    }
                    // maxWidth is in dp. 39 dp is taken off before the rest is split across nine
                    // characters, and dividing by fontScale cancels the user's font scaling that
                    // sp applies, so the drawn size follows width alone. Example: 300 dp at scale
                    // 1 gives (300 − 39) / 9 = 29 sp. At scale 1.3 it gives about 22.3 sp, which
                    // renders at roughly 29 dp. Wide screens stop at 38 sp.
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // Title shrinks with the available width so nine characters fit on one line.
                        val titleFontSize = minOf(38f, (maxWidth.value - 39f) / 9f / LocalDensity.current.fontScale).sp
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (page.choosingMethod) {
                                Icon(
                                    Icons.Default.AutoAwesome,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(end = 10.dp)
                                        .size(25.dp),
                                    tint = AppPalette.accent,
                                )
                            }
                            // The when checks flags in a fixed order and the first true one wins.
                            // A page flagged both codeStep and registerMode is titled as the code
                            // step, and password fallback outranks both. The shrinking size
                            // applies only on the chooser; every other title is a fixed 38 sp.
                            Text(
                                text = when {
                                    page.choosingMethod -> "你的冒险，从这开始"
                                    page.passwordFallback -> "密码登录"
                                    page.codeStep -> "输入验证码"
                                    page.captchaStep -> "安全验证"
                                    page.registerMode -> "注册新账号"
                                    else -> "你的冒险，从这开始"
                                },
                                color = MaterialTheme.colorScheme.onBackground,
                                fontSize = if (page.choosingMethod) titleFontSize else 38.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // The subtitle uses the same priority as the title. On the code step it masks
                    // pendingPhone, not the live loginPhone field, so the number shown is the one
                    // the caller passes in. The 35 dp start padding on the chooser equals the
                    // icon's 25 dp width plus its 10 dp end padding, which lines the subtitle up
                    // under the title text.
                    Text(
                        text = when {
                            page.choosingMethod -> "选择登录方式，探索更多有趣的世界"
                            page.passwordFallback -> "使用已设置的密码登录，无需接收短信验证码"
                            page.codeStep -> "验证码已发送到 ${pendingPhone.maskedPhoneForLogin()}"
                            page.captchaStep -> "填满六位数字后自动验证，继续登录"
                            page.registerMode -> "用手机号接收短信验证码，验证后创建账号"
                            else -> "登录 wovoon，探索更多有趣的世界"
                        },
                        modifier = Modifier.then(if (page.choosingMethod) Modifier.padding(start = 35.dp) else Modifier),
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 18.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                    // showGuestEntry splits the form into two bodies. The first is the method
                    // chooser, with the phone button, guest login and the guest recovery prompts.
                    // The else branch holds the phone, password, captcha and code pages. Each body
                    // ends with its own AgreementText.
                    if (page.showGuestEntry) {
                        // This button does not log in. It only sets guestExpanded to false, and it
                        // is disabled while the form is busy.
                        Button(
                            onClick = { guestExpanded.value = false },
                            enabled = !form.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 100.dp),
                            shape = AppCorners.control,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppPalette.accent,
                                contentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
                        ) {
                            Text(
                                text = "手机号登录",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // Guest login needs both form.guestAvailable and an idle form. While busy
                        // the label changes to a progress text, even though the button is already
                        // disabled by then.
                        OutlinedButton(
                            onClick = { model.loginGuest() },
                            enabled = form.guestAvailable && !form.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 64.dp),
                            shape = AppCorners.control,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = AppPalette.textPrimary),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
                        ) {
                            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(30.dp))
                            Spacer(Modifier.width(16.dp))
                            Text(
                                text = if (form.busy) "正在登录…" else "游客登录",
                                modifier = Modifier.weight(1f),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(26.dp))
                        }
                        // These two buttons only raise the confirmation flags they are given.
                        // Nothing in this function reads those flags back or starts the
                        // re-registration or guest creation itself.
                        if (form.guestRecoveryFailed) {
                            TextButton(
                                onClick = { showGuestReRegisterConfirm.value = true },
                                enabled = !form.busy,
                            ) { Text("重新注册") }
                        }
                        if (form.guestCreationNeedsConfirmation) {
                            TextButton(
                                onClick = { showGuestStateConfirm.value = true },
                                enabled = !form.busy,
                            ) { Text("确认注册") }
                        }
                        // Errors on the chooser use 16 sp. The phone and password pages show the
                        // same form.error further down at 12 sp.
                        form.error?.let { error ->
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = error,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 16.sp,
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                        AgreementText()
                        Spacer(Modifier.height(22.dp))
                    } else {
                    // The carrier one-tap button reads the raw passwordMode, registerMode and
                    // captchaStep states rather than the page flags, and it is hidden for guest
                    // accounts. It also stays visible while a carrier result is pending. In that
                    // case the label asks for the pending result instead of offering a new one-tap
                    // login.
                    if (!passwordMode.value && !registerMode.value && !captchaStep.value && !model.isGuestAccount() && (form.carrierAvailable || form.carrierPending)) {
                        OutlinedButton(
                            onClick = { model.loginByCarrier(carrierLauncher) },
                            enabled = !form.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            shape = AppCorners.control,
                        ) {
                            Text(
                                text = if (form.carrierPending) "查询本机号码登录结果" else "一键登录本机号码",
                                fontSize = 17.sp,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    // Pages before a captcha or code exists get the editable input. On those two
                    // steps the else branch shows the masked pending number with a change button
                    // instead.
                    if (!page.captchaStep && !page.codeStep) {
                        Text(
                            if (page.passwordFallback) "用户名或手机号" else "手机号",
                            color = AppPalette.textPrimary,
                            fontSize = 17.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Password fallback accepts either a user name or a phone number as free
                        // text, so it uses a plain text field with a text keyboard instead of the
                        // phone field.
                        if (page.passwordFallback) {
                            BlendField(
                                loginAccount.value,
                                { loginAccount.value = it },
                                "用户名或手机号",
                                Icons.Default.Person,
                                keyboardType = KeyboardType.Text,
                                enabled = !form.busy,
                            )
                        } else {
                            LoginPhoneField(
                                value = loginPhone.value,
                                onChange = { phone ->
                                    loginPhone.value = phone
                                    if (page.codeStep || page.captchaStep) {
                                        loginSmsCode.value = ""
                                        captchaStep.value = false
                                        model.resetLogin()
                                    }
                                },
                                enabled = !form.busy && ((!page.codeStep && !page.captchaStep) || page.passwordFallback),
                            )
                        }
                        if (!page.passwordFallback && (page.codeStep || page.captchaStep)) {
                            TextButton(
                                onClick = {
                                    loginSmsCode.value = ""
                                    captchaStep.value = false
                                    model.resetLogin()
                                },
                                enabled = !form.busy,
                                shape = AppCorners.control,
                            ) { Text("修改") }
                        }
                        // The auto-register hint shows only on plain phone login. It is hidden in
                        // password login and in register mode.
                        if (!page.passwordFallback && !page.registerMode && !page.codeStep) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "未注册手机号验证后将自动注册",
                                color = AppPalette.textSecondary,
                                fontSize = 15.sp,
                            )
                        }
                    } else {
                        // The 修改 button on this row undoes the whole request. It empties the SMS
                        // code, turns the captcha step off and resets the model's login state, all
                        // in one tap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = pendingPhone.maskedPhoneForLogin(),
                                modifier = Modifier.weight(1f),
                                color = AppPalette.textPrimary,
                                fontSize = 18.sp,
                            )
                            TextButton(
                                onClick = {
                                    loginSmsCode.value = ""
                                    captchaStep.value = false
                                    model.resetLogin()
                                },
                                enabled = !form.busy,
                                shape = AppCorners.control,
                            ) { Text("修改") }
                        }
                    }
                    if (page.passwordFallback) {
                        Spacer(Modifier.height(8.dp))
                        BlendField(
                            loginPassword.value,
                            { loginPassword.value = it },
                            label = "登录密码",
                            icon = Icons.Default.Lock,
                            keyboardType = KeyboardType.Password,
                            secret = true,
                            enabled = !form.busy,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Password captcha answers are uppercased, stripped to letters and digits,
                        // and cut to five. Example: 'ab-c1d9' becomes 'ABC1D'. Refresh empties the
                        // old answer before loading a new image, so an answer typed for the
                        // previous image is not kept.
                        PasswordCaptchaRow(
                            answer = captchaAnswer.value,
                            onAnswerChange = { answer ->
                                captchaAnswer.value = answer.uppercase().filter { it.isLetterOrDigit() }.take(5)
                            },
                            imageDataUrl = form.captchaImage,
                            loading = form.captchaLoading || form.busy,
                            onRefresh = {
                                captchaAnswer.value = ""
                                model.loadCaptcha()
                            },
                        )
                    } else if (page.captchaStep) {
                        Spacer(Modifier.height(16.dp))
                        Text("图形验证码", color = AppPalette.textPrimary, fontSize = 17.sp)
                        Spacer(Modifier.height(8.dp))
                        // On the SMS captcha step the answer keeps only the ASCII digits '0' to
                        // '9', at most six. Example: '12a34 567' becomes '123456'. The SMS code
                        // field below uses isDigit instead, which also admits digits from other
                        // scripts.
                        PasswordCaptchaRow(
                            answer = captchaAnswer.value,
                            onAnswerChange = { answer ->
                                captchaAnswer.value = answer.filter { character -> character in '0'..'9' }.take(6)
                            },
                            imageDataUrl = form.captchaImage,
                            loading = form.captchaLoading || form.busy,
                            onRefresh = {
                                captchaAnswer.value = ""
                                model.loadCaptcha()
                            },
                            numeric = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "看不清？点击图片换一张",
                            color = AppPalette.textSecondary,
                            fontSize = 15.sp,
                        )
                        // While the form is busy, the spinner replaces the countdown. The
                        // countdown line shows only when the form is idle and form.countdown is
                        // positive.
                        if (form.busy) {
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text("正在验证并发送短信…", color = AppPalette.textSecondary)
                            }
                        } else if (form.countdown > 0) {
                            Text("${form.countdown} 秒后可重新验证", color = AppPalette.textSecondary)
                        }
                    } else if (page.codeStep) {
                        Spacer(Modifier.height(8.dp))
                        // The SMS code keeps only characters for which isDigit is true, at most
                        // six. That limit matches the exact length of six that the submit button
                        // checks.
                        BlendField(
                            loginSmsCode.value,
                            { loginSmsCode.value = it.filter { character -> character.isDigit() }.take(6) },
                            label = "短信验证码",
                            icon = Icons.Default.Sms,
                            keyboardType = KeyboardType.Number,
                            enabled = !form.busy,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Resend is gated by canSendSms from the caller. It still rechecks the
                            // phone here and loads a new captcha instead of sending at once.
                            TextButton(
                                onClick = {
                                    if (!loginPhoneValid) {
                                        showToast("请输入正确的手机号")
                                    } else {
                                        model.loadCaptcha()
                                    }
                                },
                                enabled = canSendSms,
                                shape = AppCorners.control,
                            ) {
                                // The label counts down while form.countdown is positive, for
                                // example '42s 后重发'. Whether the button can be tapped depends only
                                // on canSendSms.
                                Text(
                                    text = if (form.countdown > 0) "${form.countdown}s 后重发" else "重新发送验证码",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The switch to password login does not call resetLogin, so any code
                            // request the model already holds is kept. The return button further
                            // down checks form.codeSent to decide whether to reset.
                            if (!page.registerMode) {
                                TextButton(
                                    onClick = {
                                        passwordMode.value = true
                                        captchaStep.value = false
                                        loginPassword.value = ""
                                        captchaAnswer.value = ""
                                    },
                                    enabled = !form.busy,
                                    shape = AppCorners.control,
                                ) { Text("密码登录") }
                            }
                        }
                    }
                    // A non-blank devSmsCode from the form is printed under the fields in small
                    // violet text. It is shown on every page of this body.
                    if (form.devSmsCode.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text("验证码：${form.devSmsCode}", color = Brand.violet, fontSize = 12.sp)
                    }
                    form.error?.let { error ->
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                        )
                    }
                    // The whole row is one toggleable with the checkbox role, and the Checkbox has
                    // a null onCheckedChange. A tap anywhere on the 48 dp row therefore flips
                    // agreedTerms exactly once, and accessibility reads the row as a single
                    // checkbox. The row appears only before a code or captcha step and outside
                    // password login.
                    if (!page.passwordFallback && !page.captchaStep && !page.codeStep) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = agreedTerms.value,
                                    enabled = !form.busy,
                                    role = Role.Checkbox,
                                    onValueChange = { agreedTerms.value = it },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = agreedTerms.value,
                                onCheckedChange = null,
                                enabled = !form.busy,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text("本机30天内免短信验证码登录", color = AppPalette.textSecondary, fontSize = 15.sp)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The main button is absent on the captcha step. Its label follows the same
                    // priority as the title: password fallback first, then the code step, with
                    // register mode changing only the code-step wording.
                    if (!page.captchaStep) {
                        LoginAdventureButton(
                            text = when {
                                page.passwordFallback -> "密码登录"
                                page.codeStep && page.registerMode -> "注册并登录"
                                page.codeStep -> "登录"
                                else -> "下一步"
                            },
                            loading = form.busy,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                when {
                                    // Password login passes the fields straight to the model.
                                    // Unlike submitLogin below, no blank-password check or
                                    // five-character captcha check runs here first.
                                    page.passwordFallback -> model.loginByPassword(loginAccount.value, loginPassword.value, form.captchaKey, captchaAnswer.value)
                                    // The code step needs exactly six characters. For example,
                                    // '12345' raises the toast and nothing is sent. agreedTerms
                                    // goes to verifyCode unchanged, even in register mode.
                                    page.codeStep -> if (loginSmsCode.value.length != 6) showToast("请输入 6 位短信验证码") else model.verifyCode(loginPhone.value, loginSmsCode.value, agreedTerms.value)
                                    // Any other page submits the phone only when loginPhoneValid
                                    // is true. In register mode the second argument is always
                                    // false, so agreedTerms is forwarded only on login. Agreed and
                                    // logging in gives true; agreed and registering gives false.
                                    loginPhoneValid -> model.submitPhoneLogin(loginPhone.value, agreedTerms.value && !page.registerMode)
                                    else -> showToast("请输入正确的手机号")
                                }
                            },
                        )
                    }
                    // After a send, a positive countdown on the phone page shows a resend button.
                    // It only turns captchaStep on, and it needs a valid phone and an idle form.
                    if (!page.passwordFallback && !page.codeStep && form.countdown > 0) {
                        TextButton(
                            onClick = { captchaStep.value = true },
                            enabled = !form.busy && loginPhoneValid,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            shape = AppCorners.control,
                        ) { Text("重新发送") }
                    }
                    // Leaving password login clears the password and the captcha answer. The model
                    // is reset only when no code was sent, so an earlier SMS request survives the
                    // detour, and the label then offers code login instead of phone login.
                    if (page.passwordFallback) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(
                            onClick = {
                                passwordMode.value = false
                                captchaStep.value = false
                                loginPassword.value = ""
                                captchaAnswer.value = ""
                                if (!form.codeSent) {
                                    model.resetLogin()
                                }
                            },
                            enabled = !form.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            shape = AppCorners.control,
                        ) {
                            Text(
                                text = if (form.codeSent) "返回验证码登录" else "返回手机号登录",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    } else if (!page.codeStep && !page.captchaStep) {
                        Spacer(Modifier.height(18.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (!page.registerMode) {
                                TextButton(
                                    onClick = {
                                        passwordMode.value = true
                                        loginPassword.value = ""
                                        captchaAnswer.value = ""
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp),
                                    enabled = !form.busy,
                                    shape = AppCorners.control,
                                    colors = ButtonDefaults.textButtonColors(contentColor = AppPalette.textPrimary),
                                    contentPadding = PaddingValues(0.dp),
                                ) { Text("密码登录") }
                                // The 0.35 weight leaves a gap between the two weight-1 buttons of
                                // about 15% of the row (0.35 of 2.35). In register mode this
                                // spacer is dropped along with the password button, and the
                                // register link takes a single weighted share.
                                Spacer(Modifier.weight(0.35f))
                            }
                            // The register toggle flips page.registerMode, not the state's current
                            // value. It then wipes the password, the code, the captcha answer and
                            // the model state, so no half-finished request carries over between
                            // login and registration.
                            TextButton(
                                onClick = {
                                    registerMode.value = !page.registerMode
                                    passwordMode.value = false
                                    captchaStep.value = false
                                    loginPassword.value = ""
                                    loginSmsCode.value = ""
                                    captchaAnswer.value = ""
                                    model.resetLogin()
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp),
                                enabled = !form.busy,
                                shape = AppCorners.control,
                                colors = ButtonDefaults.textButtonColors(contentColor = AppPalette.textPrimary),
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.End,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = if (page.registerMode) "已有账号？去登录" else "注册新账号",
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Icon(
                                        Icons.Default.ChevronRight,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                }
                            }
                        }
                    }
                    // The second body closes with the same agreement text and bottom spacing as
                    // the chooser body.
                    Spacer(Modifier.height(30.dp))
                    AgreementText()
                    Spacer(Modifier.height(22.dp))
                    }
                }
}

/**
 * Clears the typed code, hides the code step and resets the model, in that order. The same three
 * steps appear inline in the form's change buttons.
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

/**
 * The new number is always stored. The code and the model state are dropped only on the code step;
 * earlier pages have nothing to reset.
 */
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

/**
 * Empties the answer before asking the model for a new image, so no answer typed for the previous
 * image stays in the field.
 */
private fun refreshCaptcha(model: AppViewModel, captcha: MutableState<String>) {
    captcha.value = ""
    model.loadCaptcha()
}

/**
 * Validates before each model call, checking in order and stopping with a toast at the first
 * failure. Password login needs a non-blank password, a finished captcha load with both key and
 * image present, and exactly five answer characters; a four-character answer stops at the third
 * check. The code step checks the phone again before the six-digit code.
 */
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
    if (page.passwordFallback) {
        if (password.value.isBlank()) {
            showToast("请填写登录密码")
            return
        }
        // A captcha that is still loading counts as not ready, and so does an empty key or image.
        // A submit in any of those states is refused with a toast.
        if (form.captchaLoading || form.captchaKey.isBlank() || form.captchaImage.isBlank()) {
            showToast("请先等待图形验证码加载完成")
            return
        }
        if (captcha.value.length != 5) {
            showToast("请输入 5 位图形验证码")
            return
        }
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
        // keepLogin is forced to false in register mode, as in the form's own main button.
        model.submitPhoneLogin(phone.value, keepLogin.value && !page.registerMode)
    }
}

/**
 * showCodeStep is set to true only when form.codeSent is true; otherwise it is turned off. The
 * captcha is cleared twice: locally by emptying the answer, and in the model through
 * clearLoginCaptcha.
 */
private fun switchToCodeLogin(
    form: LoginForm,
    model: AppViewModel,
    passwordFallback: MutableState<Boolean>,
    showCodeStep: MutableState<Boolean>,
    password: MutableState<String>,
    captcha: MutableState<String>,
) {
    passwordFallback.value = false
    showCodeStep.value = form.codeSent
    password.value = ""
    captcha.value = ""
    model.clearLoginCaptcha()
}

/**
 * Flips relative to page.registerMode and clears every typed field and the model state, matching
 * the form's register link.
 */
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
    registerMode.value = !page.registerMode
    passwordFallback.value = false
    showCodeStep.value = false
    password.value = ""
    code.value = ""
    captcha.value = ""
    model.resetLogin()
}

/**
 * The phone page's action: without a captcha on screen it asks for one; with the captcha shown it
 * sends the code for the typed answer. Nothing is sent while [busy] or off the SMS path.
 */
internal fun onLoginPageAction(
    page: LoginFormPage,
    form: LoginForm,
    model: AppViewModel,
    busy: Boolean,
    choosingMethod: MutableState<Boolean>,
    passwordFallback: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
    phone: MutableState<String>,
    rememberDevice: MutableState<Boolean>,
    captcha: MutableState<String>,
) {
    // The guard stops the action while busy, on the method chooser, and in password login. The
    // number goes through normalizePhone before either call, whereas the form's own button passes
    // loginPhone exactly as typed.
    if (busy || choosingMethod.value || passwordFallback.value) return
    val number = model.normalizePhone(phone.value)
    // With a captcha on screen, the send carries form.captchaKey, the typed answer and
    // rememberDevice. Without one, submitPhoneLogin receives rememberDevice only outside register
    // mode, read here from registerMode.value rather than from the page.
    if (page.captchaStep) model.sendSmsCode(number, form.captchaKey, captcha.value, rememberDevice.value)
    else model.submitPhoneLogin(number, rememberDevice.value && !registerMode.value)
}

/** The account form's switch back to the SMS path, with the form's error cleared. */
internal fun onLoginFormAction(
    form: LoginForm,
    model: AppViewModel,
    passwordFallback: MutableState<Boolean>,
    password: MutableState<String>,
    captcha: MutableState<String>,
    showCodeStep: MutableState<Boolean>,
) {
    // The switch runs first and the error is cleared afterwards, so no error from the password
    // page carries over into code or phone entry.
    switchToCodeLogin(form, model, passwordFallback, showCodeStep, password, captcha)
    model.clearError()
}

/** The phone field's input: a changed number on the code step drops the code asked for the old one. */
internal fun onLoginPageTextInput(
    page: LoginFormPage,
    model: AppViewModel,
    showCodeStep: MutableState<Boolean>,
    passwordFallback: MutableState<Boolean>,
    phone: MutableState<String>,
    value: String,
) {
    phone.value = value
    // Only the code step outside password fallback triggers a reset. Unlike onPhoneChange, this
    // function does not touch the typed SMS code state.
    if (page.codeStep && !passwordFallback.value) {
        showCodeStep.value = false
        model.resetLogin()
    }
}

/**
 * Shows a dialog that asks for the first password of an account without one. Both fields are held
 * in remember, so they survive recomposition but start empty each time the dialog enters
 * composition. Length uses String.length, which counts UTF-16 units. Example: 'abcd123' (7 units)
 * keeps Save disabled, while 'abcd1234' typed in both fields enables it. A tap outside the dialog
 * closes it only when it is not busy, and Cancel is disabled while busy.
 */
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
                // The button label switches to a saving text while busy. The same busy flag also
                // disables the button.
                Text(if (busy) "保存中..." else "保存并登录")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy, shape = AppCorners.control) { Text("取消") } },
        title = { Text("设置登录密码") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("当前账号尚未设置密码，请设置后完成登录。")
                Spacer(Modifier.height(16.dp))
                // Both fields are disabled while busy, so the values already handed to onSubmit
                // cannot be edited during a save.
                BlendField(password.value, { password.value = it }, "登录密码（至少 8 位）", Icons.Default.Lock, KeyboardType.Password, true, !busy)
                Spacer(Modifier.height(10.dp))
                BlendField(confirm.value, { confirm.value = it }, "确认登录密码", Icons.Default.Lock, KeyboardType.Password, true, !busy)
                // The caller's error sits under the fields inside the scrolling column, so it
                // scrolls together with the inputs.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
