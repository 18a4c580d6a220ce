/*
 * Runs the whole login flow as one full-screen composable that reads the view model's login state
 * and shows one of four panels: a method chooser, guest creation, account and password, or phone
 * and SMS code. Saveable local flags (choosingMethod, passwordFallback, registerMode, codeStep)
 * pick the panel. Panel callbacks either flip those flags or call view-model actions, and effects
 * react to the resulting state by loading captchas, switching to the code step and reporting
 * success. A complete six-digit captcha answer for a valid phone sends an SMS request once per
 * phone and answer, and that memory clears when the captcha key changes. Overlay dialogs cover the
 * initial password, forgetting the saved guest, an uncertain guest creation and guest recovery
 * retries, and smaller helpers supply fields, captcha rows, agreement links and phone masking.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

@Composable
fun LoginScreen(vm: AppViewModel, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    ConfigureAdaptiveIme()
    // The inset is applied as bottom padding to every panel, so the open keyboard pushes the form
    // up instead of covering it.
    val keyboardInset = rememberKeyboardInset()
    // Only form, derived from this collected state, is read below. Every effect and panel
    // therefore sees the same snapshot of the login state.
    val login by vm.login.collectAsState()
    val pageActive = LocalPageMotionActive.current
    val form = rememberMotionValue(login)
    // Saved across recreation and starts true, so the screen always opens on the method list.
    val choosingMethodState = rememberSaveable { mutableStateOf(true) }
    var choosingMethod by choosingMethodState
    // Back from the method list or after success closes the screen. From any other panel it clears
    // the error and returns to the list. The passwordFallback and registerMode flags are left as
    // they were, but the choosingMethod branch is tested first when picking the panel, so the list
    // still shows.
    PlatformBackHandler(true) {
        if (choosingMethod || form.success) {
            onDismiss()
        } else {
            vm.clearError()
            choosingMethod = true
        }
    }
    val carrierLauncher = rememberCarrierLoginLauncher()

    // Keyed on the launcher, so leaving the screen or getting a new launcher cancels the old one
    // and drops the view model's reference to it. A stale launcher cannot deliver a carrier result
    // later.
    DisposableEffect(carrierLauncher) {
        onDispose {
            carrierLauncher.cancel()
            vm.carrierLoginLauncher = null
        }
    }

    // The phone number, remember-device choice, account name, SMS code and page flags use
    // rememberSaveable and survive activity recreation.
    val phoneState = rememberSaveable { mutableStateOf("") }
    var phone by phoneState
    val rememberDeviceState = rememberSaveable { mutableStateOf(true) }
    var rememberDevice by rememberDeviceState
    var passwordAccount by rememberSaveable { mutableStateOf("") }
    var smsCode by rememberSaveable { mutableStateOf("") }
    // Held with plain remember, so the password is not written into saved state and is empty again
    // after recreation.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Keyed on the captcha key, so each new captcha from the server starts with an empty answer.
    val captchaAnswerState = remember(form.captchaKey) { mutableStateOf("") }
    var captchaAnswer by captchaAnswerState
    // Also keyed on the captcha key. After a refresh, the same phone and answer may be sent again;
    // with the same key a repeat is suppressed.
    var lastSmsAttempt by remember(form.captchaKey) { mutableStateOf("") }
    val codeStepState = rememberSaveable { mutableStateOf(false) }
    var codeStep by codeStepState
    val passwordFallbackState = rememberSaveable { mutableStateOf(false) }
    var passwordFallback by passwordFallbackState
    val registerModeState = rememberSaveable { mutableStateOf(false) }
    var registerMode by registerModeState
    // These two flags open the forget-guest and replace-uncertain-guest dialogs drawn at the end
    // of the screen.
    var forgetGuest by remember { mutableStateOf(false) }
    var replaceUncertainGuest by remember { mutableStateOf(false) }
    // The guest recovery's retry dialog: it opens when the guest button's recovery fails.
    val guestRecoveryConfirm = remember { mutableStateOf(false) }
    // The busy flag, failure text, uncertain flag and offer-clear flag are handed to the recovery
    // button. The dialog reads them back to block dismissal while busy and to swap the cancel
    // button for a forget action.
    val guestRecoveryBusy = remember { mutableStateOf(false) }
    val guestRecoveryFailure = remember { mutableStateOf("") }
    val guestRecoveryUncertain = remember { mutableStateOf(false) }
    val guestRecoveryOfferClear = remember { mutableStateOf(false) }
    // The scope belongs to this composition and is passed to the recovery button, so work it
    // launches is tied to the screen's lifetime.
    val guestRecoveryScope = rememberCoroutineScope()
    // The key is a single boolean, so the effect runs again each time "recovery failed and not
    // busy" flips or the page activates. The condition is checked again inside, because a flip to
    // false also runs the body. The current error text becomes the dialog message.
    LaunchedEffect(form.guestRecoveryFailed && !form.busy, pageActive) {
        if (pageActive && form.guestRecoveryFailed && !form.busy) {
            guestRecoveryFailure.value = form.error.orEmpty()
            guestRecoveryConfirm.value = true
        }
    }

    // Runs each time the page becomes active, not once per composition, so guest data and carrier
    // availability are fetched again after returning to the page.
    LaunchedEffect(pageActive) {
        if (pageActive) {
            vm.loadGuestLogin()
            vm.loadCarrierAvailability(carrierLauncher)
        }
    }

    // onSuccess fires when success turns true while the page is active. The back handler also
    // treats success as a reason to dismiss.
    LaunchedEffect(form.success, pageActive) {
        if (pageActive && form.success) onSuccess()
    }

    // Runs on every switch between SMS, account and register modes. The captcha answer is always
    // cleared. Account login (fallback without register) fills an empty account with the typed
    // phone, then drops any old captcha and loads a new one. Other modes only drop the captcha.
    // Example: a user types 13800000000 and then picks account login, so the account field starts
    // as 13800000000.
    LaunchedEffect(passwordFallback, registerMode, pageActive) {
        if (!pageActive) return@LaunchedEffect
        captchaAnswer = ""
        if (passwordFallback && !registerMode) {
            if (passwordAccount.isBlank()) passwordAccount = phone
            vm.clearLoginCaptcha()
            vm.loadCaptcha()
        } else {
            vm.clearLoginCaptcha()
        }
    }

    // The code step follows the server's codeSent flag only in SMS mode. A codeSent change seen
    // while in account mode does not move the phone page.
    LaunchedEffect(form.codeSent, pageActive) {
        if (pageActive && !passwordFallback) codeStep = form.codeSent
    }
    // The mock code fills the SMS field only when the user has typed nothing. Only digits are
    // kept, at most six. Example: "12-34 56" becomes "123456".
    LaunchedEffect(form.devSmsCode, pageActive) {
        if (pageActive && form.devSmsCode.isNotBlank() && smsCode.isBlank()) {
            smsCode = form.devSmsCode.filter(Char::isDigit).take(6)
        }
    }

    // Validity is checked on the normalized number. The send button checks separately that the raw
    // text holds exactly 11 digits.
    val normalizedPhone = vm.normalizePhone(phone)
    val phoneValid = vm.phonePattern.matches(normalizedPhone)
    // A new code can be requested only after the countdown reaches 0 and no request is running.
    val canRequestSms = form.countdown == 0 && !form.busy
    // The six flags together identify the page. This value is the transition target and, through
    // toString, the key under which that page's saveable state is kept.
    val loginPage = LoginFormPage(
        choosingMethod,
        passwordFallback,
        registerMode,
        codeStep,
        form.smsCaptchaRequired,
        form.needsInitialPassword
    )
    // Each page keeps its own saved UI state under its key, so going back to an earlier page
    // restores what that page had.
    val loginPages = rememberSaveableStateHolder()

    // Requests the SMS code once a complete captcha answer is available for the current phone number.
    fun sendValidatedCaptcha(answer: String) {
        // Sends only from the SMS panel of an active page, and only while the server asks for a
        // captcha, the phone is valid and a request is allowed.
        if (!pageActive || choosingMethod || passwordFallback) return
        if (!form.smsCaptchaRequired || !phoneValid || !canRequestSms) return
        // Exactly six characters; the captcha field handlers already keep only digits and cut to
        // six.
        if (answer.length != 6) return
        // Example: phone 13800000000 with answer 123456 gives "13800000000:123456". A second call
        // with the same pair is ignored until the captcha key changes.
        val attempt = "$normalizedPhone:$answer"
        if (attempt == lastSmsAttempt) return
        lastSmsAttempt = attempt
        vm.sendSmsCode(normalizedPhone, form.captchaKey, answer, rememberDevice)
    }

    // Every input the guards read is a key, so the send fires as soon as the sixth digit is typed.
    // It also re-checks when a countdown ends or a busy state clears, and the attempt memory stops
    // duplicate sends.
    LaunchedEffect(
        captchaAnswer,
        form.captchaKey,
        form.countdown,
        form.busy,
        form.captchaLoading,
        pageActive,
        choosingMethod,
        passwordFallback,
        rememberDevice
    ) {
        sendValidatedCaptcha(captchaAnswer)
    }

    // Consent replaces the whole screen. The early return skips drawing, but the effects above
    // stay registered and keep running.
    if (form.needsLegalConsent) {
        LegalConsentGate(vm, true, onDismiss)
        return
    }

    // A restriction shows its own screen with an appeal form. checkNotNull throws
    // IllegalStateException if the runtime is null when an appeal is submitted. Back resets the
    // login state.
    form.accountRestriction?.let { restriction ->
        AccountRestrictionScreen(
            restriction = restriction,
            submit = { message ->
                checkNotNull(vm.runtime).api.submitAccountAppeal(restriction, message)
            },
            onBack = vm::resetLogin
        )
        return
    }

    // A white background fills the screen, so nothing behind the login flow shows through.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // Swallows touches so nothing behind the login screen receives them.
        Box(
            Modifier.matchParentSize().pointerInput(Unit) {
                // The loop never ends on its own. It stops only when this modifier leaves the
                // composition, and each event it sees is consumed.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
        )
        // Animates as forward when the new page's depth is equal or greater, and backward when the
        // user moves to a shallower page.
        AppPageTransition(
            targetState = loginPage,
            modifier = Modifier.fillMaxSize(),
            isForward = { previous, next -> next.depth >= previous.depth }
        ) { page ->
            loginPages.SaveableStateProvider(page.toString()) {
                Box(Modifier.fillMaxSize().padding(bottom = keyboardInset)) {
                    when {
                        // Each choice sets all three mode flags at once, so no flag from an
                        // earlier mode carries over. Create-account also empties the account and
                        // password.
                        page.choosingMethod -> AuthMethodSelector(
                            onPhone = {
                                choosingMethod = false
                                passwordFallback = false
                                registerMode = false
                                vm.clearError()
                            },
                            onAccount = {
                                choosingMethod = false
                                passwordFallback = true
                                registerMode = false
                                vm.clearError()
                            },
                            onCreateAccount = {
                                choosingMethod = false
                                passwordFallback = true
                                registerMode = true
                                passwordAccount = ""
                                password = ""
                                vm.clearError()
                            },
                            onGuest = { vm.loginGuest() },
                            carrierAvailable = form.carrierAvailable,
                            carrierBusy = form.carrierPending,
                            onCarrierClick = {
                                vm.clearError()
                                vm.loginByCarrier(carrierLauncher)
                            },
                            onClose = onDismiss
                        )

                        // Tested before passwordFallback, because create-account sets both flags.
                        // The typed username and password are not passed on submit. If the last
                        // guest creation had an unknown outcome, submit asks for confirmation
                        // first.
                        page.registerMode -> BindingGuestPanel(
                            username = passwordAccount,
                            password = password,
                            busy = form.busy,
                            error = form.error,
                            captchaNotice = form.captchaRequiredNotice,
                            onUsername = { passwordAccount = it },
                            onPassword = { password = it },
                            onBack = {
                                registerMode = false
                                passwordFallback = false
                                choosingMethod = true
                                vm.clearError()
                            },
                            submit = {
                                if (form.guestCreationUncertain) {
                                    replaceUncertainGuest = true
                                } else {
                                    vm.loginGuest()
                                }
                            },
                            close = onDismiss
                        )

                        // A captcha counts as required whenever the server has issued a key.
                        // Submit sends that key with the current answer, together with the account
                        // and password.
                        page.passwordFallback -> BindingAccountPanel(
                            username = passwordAccount,
                            password = password,
                            busy = form.busy,
                            error = form.error,
                            captchaRequired = form.captchaKey.isNotEmpty(),
                            captchaInput = captchaAnswer,
                            captchaQuestion = form.captchaQuestion,
                            captchaImage = form.captchaImage,
                            captchaLoading = form.captchaLoading,
                            captchaError = form.captchaError,
                            onUsername = { passwordAccount = it },
                            onPassword = { password = it },
                            onCaptcha = { captchaAnswer = it.filter(Char::isDigit).take(6) },
                            onCaptchaDismiss = {
                                passwordFallback = false
                                vm.clearLoginCaptcha()
                            },
                            onSwitchToSms = LoginDialogLambda6(form, vm, passwordFallbackState, passwordState, captchaAnswerState, codeStepState),
                            onCreateAccount = {
                                registerMode = true
                                passwordAccount = ""
                                password = ""
                                vm.clearError()
                            },
                            onForgotPassword = { forgetGuest = true },
                            submit = { vm.loginByPassword(passwordAccount, password, form.captchaKey, captchaAnswer) },
                            close = onDismiss
                        )

                        else -> BindingPhonePanel(
                            phone = phone,
                            smsCode = smsCode,
                            usePhone = true,
                            passwordFallback = page.passwordFallback,
                            busy = form.busy,
                            error = form.error,
                            countdown = form.countdown,
                            remember = rememberDevice,
                            canSendCode = canRequestSms && phoneValid,
                            codeSent = codeStep,
                            captchaRequired = page.captchaStep,
                            devSmsCode = form.devSmsCode,
                            smsDeliveryEnabled = form.codeSent,
                            smsDirectResultAvailable = form.smsDirectResultAvailable,
                            captchaInput = captchaAnswer,
                            captchaQuestion = form.captchaQuestion,
                            captchaImage = form.captchaImage,
                            captchaLoading = form.captchaLoading,
                            captchaError = form.captchaError,
                            onPhone = LoginDialogLambda15(page, vm, codeStepState, passwordFallbackState, phoneState),
                            onSmsCode = { smsCode = it.filter(Char::isDigit).take(6) },
                            onRemember = { rememberDevice = it },
                            onCaptcha = { captchaAnswer = it.filter(Char::isDigit).take(6) },
                            onCaptchaRefresh = { vm.loadCaptcha() },
                            onBack = {
                                choosingMethod = true
                                vm.clearError()
                            },
                            // Without a captcha on screen the first tap asks for one; a complete
                            // answer then sends the code (sendValidatedCaptcha).
                            onSendCode = LoginDialogLambda3(
                                page, form, vm, form.busy, choosingMethodState, passwordFallbackState, registerModeState,
                                phoneState, rememberDeviceState, captchaAnswerState,
                            ),
                            onWaitForResult = { vm.waitForDirectSmsLogin(normalizedPhone, rememberDevice) },
                            cancelDirectSmsTransaction = vm::cancelDirectSmsTransaction,
                            submit = { vm.verifyCode(normalizedPhone, smsCode, rememberDevice) },
                            close = onDismiss
                        )
                    }
                }
            }
        }
        // Shown on top of whichever panel is active while the server requires an initial password.
        if (form.needsInitialPassword) {
            InitialPasswordDialog(
                busy = form.busy,
                error = form.error,
                onDismiss = onDismiss,
                onSubmit = vm::submitInitialPassword
            )
        }
        // Confirming closes the dialog before calling the view model. The confirm button is
        // disabled while a request runs.
        if (forgetGuest) {
            AlertDialog(
                onDismissRequest = { forgetGuest = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            forgetGuest = false
                            vm.forgetGuest()
                        },
                        enabled = !form.busy
                    ) { Text("确认忘记") }
                },
                dismissButton = {
                    TextButton(onClick = { forgetGuest = false }) { Text("取消") }
                },
                title = { Text("忘记游客账号") },
                text = {
                    Text("将移除本机保存的游客账号信息，之后需要重新登录或新建游客。")
                }
            )
        }
        // Confirming here asks the view model to create a new guest despite the earlier unknown
        // result. Dismissing keeps the current state so the user can retry the old one.
        if (replaceUncertainGuest) {
            AlertDialog(
                onDismissRequest = { replaceUncertainGuest = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            replaceUncertainGuest = false
                            vm.confirmNewGuestAfterUncertainCreation()
                        },
                        enabled = !form.busy
                    ) { Text("确认新建") }
                },
                dismissButton = {
                    TextButton(onClick = { replaceUncertainGuest = false }) { Text("返回验证") }
                },
                title = { Text("旧游客可能已经创建") },
                text = {
                    Text("上一次创建时网络中断，结果未知。只有在你确定旧游客从未成功创建时，才应确认新建；否则可能生成第二个游客。")
                }
            )
        }
        // 重试恢复 asks the server again for this device's guest; a definite refusal offers to
        // forget it instead.
        val rt = vm.runtime
        // Needs a runtime to run recovery, so the dialog stays hidden while the runtime is null.
        // Outside taps cannot close it during a recovery. The dismiss button opens the forget
        // dialog instead of just closing when offer-clear is set.
        if (guestRecoveryConfirm.value && rt != null) {
            AlertDialog(
                onDismissRequest = { if (!guestRecoveryBusy.value) guestRecoveryConfirm.value = false },
                confirmButton = {
                    GuestRecoveryRecoverButton(
                        guestRecoveryScope, rt, vm, guestRecoveryBusy, guestRecoveryFailure,
                        guestRecoveryUncertain, guestRecoveryOfferClear, guestRecoveryConfirm,
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            guestRecoveryConfirm.value = false
                            if (guestRecoveryOfferClear.value) forgetGuest = true
                        },
                        enabled = !guestRecoveryBusy.value
                    ) { Text(if (guestRecoveryOfferClear.value) "忘记游客账号" else "取消") }
                },
                title = { Text("恢复游客账号") },
                text = { Text(guestRecoveryFailure.value) }
            )
        }
    }
}

/**
 * Account and password panel. The close button is removed while a captcha is required, because
 * takeUnless yields null in that case. A captcha shows as an arithmetic question field when the
 * server sends question text, and as an image panel with cancel otherwise. Cancelling leaves
 * fallback mode and clears the captcha.
 */
@Composable
private fun BindingAccountPanel(
    username: String,
    password: String,
    busy: Boolean,
    error: String?,
    captchaRequired: Boolean,
    captchaInput: String,
    captchaQuestion: String?,
    captchaImage: String?,
    captchaLoading: Boolean,
    captchaError: String?,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onCaptcha: (String) -> Unit,
    onCaptchaDismiss: () -> Unit,
    onSwitchToSms: () -> Unit,
    onCreateAccount: () -> Unit,
    onForgotPassword: () -> Unit,
    submit: () -> Unit,
    close: () -> Unit
) = LoginAdaptivePanel(close = close.takeUnless { captchaRequired }) {
    Text(
        text = "输入账号密码确认绑定",
        fontSize = LocalViewportSizing.current.titleFont,
        fontWeight = FontWeight.Bold,
        color = BrandText
    )
    Spacer(Modifier.height(8.dp))
    Text(text = "请输入账号和密码完成绑定。", fontSize = 13.sp, color = BrandSecondary)
    Spacer(Modifier.height(20.dp))
    AccountTypeField()
    Spacer(Modifier.height(10.dp))
    BlendField(
        value = username,
        onValueChange = onUsername,
        label = "请输入账号",
        icon = Icons.Rounded.AccountCircle,
        keyboardType = KeyboardType.Text,
        isError = error != null
    )
    Spacer(Modifier.height(4.dp))
    // The password field uses the number-password keyboard and is masked by BlendField's secret
    // mode.
    BlendField(
        value = password,
        onValueChange = onPassword,
        label = "密码",
        icon = Icons.Rounded.Lock,
        keyboardType = KeyboardType.NumberPassword,
        secret = true,
        isError = error != null
    )
    if (captchaRequired) {
        Spacer(Modifier.height(8.dp))
        // Question text takes priority over the image. The image panel appears only when no
        // question is present.
        if (captchaQuestion != null) {
            Text(
                text = captchaQuestion,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = BrandText,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            )
            Spacer(Modifier.height(6.dp))
            BlendField(
                value = captchaInput,
                onValueChange = onCaptcha,
                label = "算式结果",
                icon = Icons.Rounded.Calculate,
                keyboardType = KeyboardType.NumberPassword
            )
        } else {
            CaptchaPanel(
                value = captchaInput,
                onValueChange = onCaptcha,
                imageSource = captchaImage,
                loading = captchaLoading,
                error = captchaError,
                actionCancel = true,
                onCancel = onCaptchaDismiss
            )
        }
        Spacer(Modifier.height(8.dp))
    } else {
        Spacer(Modifier.height(4.dp))
    }
    // Submit only checks that account and password are not blank. The captcha answer is not
    // checked here.
    // The server's refusal (a wrong password or code) shows above the submit button.
    if (error != null) {
        Text(
            text = error,
            color = Color.Red,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
        )
    }
    LoginSubmitButton("确认绑定", busy, enabled = username.isNotBlank() && password.isNotBlank(), onClick = submit)
    Spacer(Modifier.height(16.dp))
    AccountBindingFooterActions(
        onSwitchToSms = onSwitchToSms,
        onCreateAccount = onCreateAccount,
        onForgotPassword = onForgotPassword
    )
}

/**
 * Phone login panel. The call in this file always passes usePhone = true, so close is null and the
 * phone, code and remember-device fields show. The !usePhone branches render the account-style
 * texts and footer instead. Title and subtitle are chosen by checking the direct-result mode
 * first, then code sent, then the default request prompt.
 */
@Composable
private fun BindingPhonePanel(
    phone: String,
    smsCode: String,
    usePhone: Boolean,
    passwordFallback: Boolean,
    busy: Boolean,
    error: String?,
    countdown: Int,
    remember: Boolean,
    canSendCode: Boolean,
    codeSent: Boolean,
    captchaRequired: Boolean,
    devSmsCode: String,
    smsDeliveryEnabled: Boolean,
    smsDirectResultAvailable: Boolean,
    captchaInput: String,
    captchaQuestion: String?,
    captchaImage: String?,
    captchaLoading: Boolean,
    captchaError: String?,
    onPhone: (String) -> Unit,
    onSmsCode: (String) -> Unit,
    onRemember: (Boolean) -> Unit,
    onCaptcha: (String) -> Unit,
    onCaptchaRefresh: () -> Unit,
    onBack: () -> Unit,
    onSendCode: () -> Unit,
    onWaitForResult: () -> Unit,
    cancelDirectSmsTransaction: () -> Unit,
    submit: () -> Unit,
    close: () -> Unit
) = LoginAdaptivePanel(close = close.takeUnless { usePhone }) {
    Text(
        text = when {
            !usePhone -> "输入账号密码确认绑定"
            smsDirectResultAvailable -> "查看动态短信验证码"
            // Either the local code step or the server's codeSent flag moves the title to "enter
            // the code", so the title changes as soon as the server reports delivery.
            codeSent || smsDeliveryEnabled -> "输入动态短信验证码"
            else -> "获取动态短信验证码"
        },
        fontSize = LocalViewportSizing.current.titleFont,
        fontWeight = FontWeight.Bold,
        color = BrandText
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = when {
            !usePhone -> "已登录游客账号或首次验证账号，可直接使用账号密码完成绑定"
            smsDirectResultAvailable -> "仅支持中国大陆手机号，已选择在平台查看短信验证码"
            smsDeliveryEnabled -> "仅支持中国大陆手机号，验证码已发送"
            else -> "仅支持中国大陆手机号"
        },
        fontSize = 13.sp,
        color = BrandSecondary
    )
    Spacer(Modifier.height(20.dp))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        AuthHandoffChip(
            icon = Icons.Rounded.AccountCircle,
            title = if (usePhone) "手机号登录" else "已使用账号登录",
            subtitle = if (usePhone) "一个号码=一个游客账号" else "可使用更多登录方式",
            onClick = onBack
        )
        BlendField(
            value = phone,
            onValueChange = onPhone,
            label = if (usePhone) "请输入手机号" else "请输入账号",
            icon = Icons.Rounded.AccountCircle,
            keyboardType = if (usePhone) KeyboardType.Phone else KeyboardType.Text
        )
        if (usePhone) {
            BlendField(
                value = smsCode,
                onValueChange = onSmsCode,
                label = "请输入动态短信验证码",
                icon = Icons.Rounded.Sms,
                keyboardType = KeyboardType.NumberPassword,
                secret = true
            )
            // Enabled only when the caller allows a send, the raw text holds exactly 11 digits,
            // and no direct result is pending. Example: "138 0000 0000" has 11 digits and passes
            // this check.
            TextButton(
                enabled = canSendCode && phone.filter { it.isDigit() }.length == 11 && !smsDirectResultAvailable,
                onClick = onSendCode
            ) {
                Text(
                    text = smsSendButtonLabel(
                        canSendCode = canSendCode,
                        countdown = countdown,
                        codeSent = codeSent,
                        smsDirectResultAvailable = smsDirectResultAvailable
                    ),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
            }
            // In direct-result mode, the user can query the result again or cancel that
            // transaction and use platform SMS.
            if (smsDirectResultAvailable) {
                TextButton(onClick = onWaitForResult, modifier = Modifier.fillMaxWidth()) {
                    Text("重新查询短信验证码结果")
                }
                TextButton(onClick = cancelDirectSmsTransaction, modifier = Modifier.fillMaxWidth()) {
                    Text("取消并改用平台短信")
                }
            }
            // Shows the mock code only after the server reports a send. This notice is separate
            // from the auto-fill done by the screen.
            if (smsDeliveryEnabled && devSmsCode.isNotBlank()) {
                Text(
                    text = "当前为 SMS Mock 模式，验证码 $devSmsCode",
                    fontSize = 12.sp,
                    color = BrandText,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
            }
            RememberDeviceRow(remember, onRemember)
        }
    }
    // The SMS captcha panel offers refresh through the image and no cancel row, unlike the account
    // panel.
    if (captchaRequired) {
        Spacer(Modifier.height(8.dp))
        if (captchaQuestion != null) {
            Text(
                text = captchaQuestion,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = BrandText,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            )
            Spacer(Modifier.height(6.dp))
            BlendField(
                value = captchaInput,
                onValueChange = onCaptcha,
                label = "算式结果",
                icon = Icons.Rounded.Calculate,
                keyboardType = KeyboardType.NumberPassword
            )
        } else {
            CaptchaPanel(
                value = captchaInput,
                onValueChange = onCaptcha,
                imageSource = captchaImage,
                loading = captchaLoading,
                error = captchaError,
                onRefresh = onCaptchaRefresh
            )
        }
    } else if (usePhone || passwordFallback) {
        Spacer(Modifier.height(4.dp))
    }
    // The server's refusal (a wrong password or code) shows above the submit button.
    if (error != null) {
        Text(
            text = error,
            color = Color.Red,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
        )
    }
    // In phone mode the code must contain exactly six digits; the other mode only needs both
    // fields non-blank. Example: "12345" stays disabled and "123456" enables it.
    LoginSubmitButton(
        text = if (usePhone && smsDirectResultAvailable) "完成登录绑定" else "确认绑定",
        busy = busy,
        enabled = if (!usePhone) {
            phone.isNotBlank() && smsCode.isNotBlank()
        } else {
            phone.isNotBlank() && smsCode.filter { it.isDigit() }.length == 6
        },
        onClick = submit
    )
    Spacer(Modifier.height(16.dp))
    // In direct-result mode a single back button replaces the footer, and that footer also hides
    // its own back action in this mode.
    if (usePhone && smsDirectResultAvailable) {
        TextButton(onClick = onBack) { Text("返回登录方式") }
    } else {
        AccountBindingFooterActions(
            showBack = if (usePhone) !smsDirectResultAvailable else true,
            onSwitchToSms = if (!usePhone) onBack else null,
            showCreate = usePhone,
            onCreateAccount = if (usePhone) onBack else null,
            showForgot = !usePhone,
            onForgotPassword = if (!usePhone) onBack else null
        )
    }
}

/**
 * Guest panel. With both fields empty it offers to create a brand-new guest. Once either field has
 * text, it switches the hint and button to logging in with that name, which creates the account if
 * it is missing. The submit button is never disabled by input.
 */
@Composable
private fun BindingGuestPanel(
    username: String,
    password: String,
    busy: Boolean,
    error: String?,
    captchaNotice: String?,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onBack: () -> Unit,
    submit: () -> Unit,
    close: () -> Unit
) = LoginAdaptivePanel(close = close) {
    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回登录") }
    Spacer(Modifier.height(8.dp))
    Text(
        text = "创建游客账号",
        fontSize = LocalViewportSizing.current.titleFont,
        fontWeight = FontWeight.Bold,
        color = BrandText
    )
    Spacer(Modifier.height(8.dp))
    Text(text = "游客账号同样支持用户设置、签到和次日提醒", fontSize = 13.sp, color = BrandSecondary)
    Spacer(Modifier.height(20.dp))
    BlendField(
        value = username,
        onValueChange = onUsername,
        label = "请输入游客账号",
        icon = Icons.Rounded.AccountCircle,
        keyboardType = KeyboardType.Text,
        isError = error != null
    )
    BlendField(
        value = password,
        onValueChange = onPassword,
        label = "密码",
        icon = Icons.Rounded.Lock,
        keyboardType = KeyboardType.NumberPassword,
        secret = true,
        isError = error != null
    )
    if (captchaNotice != null) {
        Text(
            text = captchaNotice,
            color = BrandText,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
    }
    // The test is isEmpty, not isBlank, so a single space in either field already switches to the
    // login wording.
    if (username.isEmpty() && password.isEmpty()) {
        Text(
            text = "将立即新建新的游客账号",
            color = BrandSecondary,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
    } else {
        Text(
            text = "同一用户名可尝试重复登录，不存在时会创建",
            color = BrandSecondary,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
    }
    Spacer(Modifier.height(4.dp))
    val action = if (username.isEmpty() && password.isEmpty()) "创建游客账号" else "登录"
    LoginSubmitButton(action, busy, enabled = true, onClick = submit)
    RestrictedSmsEntry(onBack)
}

/**
 * Captcha input row. The hint shows only while the field is empty. The keyboard action is Go when
 * a confirm callback exists and Done otherwise, and both call the callback if it is set. A spinner
 * replaces the image while loading, and tapping the image calls refresh. With actionCancel, a
 * cancel and confirm row replaces the refresh hint; confirm needs six characters and no load in
 * progress.
 */
@Composable
private fun CaptchaPanel(
    value: String,
    onValueChange: (String) -> Unit,
    imageSource: String?,
    loading: Boolean,
    error: String?,
    actionCancel: Boolean = false,
    onCancel: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(fontSize = 15.sp, color = BrandText),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = if (onConfirm == null) ImeAction.Done else ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onDone = { onConfirm?.invoke() }, onGo = { onConfirm?.invoke() }),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) Text("输入图片里的6位验证码", fontSize = 13.sp, color = BrandSecondary)
                        inner()
                    }
                }
            )
            // Because the image is swapped out during loading, it cannot be tapped for another
            // refresh until the current load ends.
            if (loading) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = BrandText)
            } else {
                CaptchaImage(
                    imageSource.orEmpty(),
                    "图形验证码",
                    Modifier.width(116.dp).height(44.dp).clip(RoundedCornerShape(8.dp)).clickable { onRefresh?.invoke() },
                )
            }
        }
        BlendDivider()
        if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = error,
                color = Color.Red,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.height(8.dp))
        if (actionCancel) {
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onCancel?.invoke() }, modifier = Modifier.weight(1f)) {
                    Text("取消", color = Color(0xFF8D8D8D))
                }
                TextButton(
                    onClick = { onConfirm?.invoke() },
                    enabled = value.length == 6 && !loading,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("确定", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            Text("看不清？点图片刷新", color = Color(0xFF8D8D8D), fontSize = 12.sp)
        }
    }
}

/**
 * This and each following one-line helper only reads or writes the value of the MutableState
 * passed in, with no other effect.
 */
private fun readField20(state: MutableState<String>): String = state.value

private fun readFlag48(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag49(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readField27(state: MutableState<String>): String = state.value

private fun readFlag37(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag38(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag46(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag51(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag52(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readField30(state: MutableState<String>): String = state.value

private fun readFlag41(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag42(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readSentCaptchaKey(state: MutableState<String>): String = state.value

private fun setSentCaptchaKey(state: MutableState<String>, v: String) { state.value = v }

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun readField24(state: MutableState<String>): String = state.value

private fun readField12(state: MutableState<String>): String = state.value

private fun writeFlag17(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Ignores clicks while busy. If the flag is false and no initial password is pending, the first
 * click only resets the login and sets the flag, and submit does not run. A later click with the
 * flag set, or any click while an initial password is pending, calls submit.
 */
private fun onLoginClick(
  form: LoginForm,
  model: AppViewModel,
  submit: () -> Unit,
  phoneFormatError: MutableState<Boolean>,
) {
  if (form.busy) return
  if (!readFlag3(phoneFormatError) && !form.needsInitialPassword) {
    model.resetLogin()
    writeFlag4(phoneFormatError, true)
    return
  }
  submit()
}

// Sends the SMS code once per distinct phone/captcha key/code combination.
private fun sendValidatedCaptcha(
  smsCaptchaEnabled: Boolean,
  form: LoginForm,
  captchaReady: Boolean,
  captchaDraggedEnough: Boolean,
  phone: String,
  model: AppViewModel,
  phoneInputBlocked: MutableState<Boolean>,
  captchaSending: MutableState<Boolean>,
  sentCaptchaKey: MutableState<String>,
  captchaStartedFromFailure: MutableState<Boolean>,
  captchaCode: String,
) {
  // Returns early when the feature is off, phone input is blocked (read through the same helper as
  // the login click flag), a send is already marked as running, or the server is not asking for a
  // captcha.
  if (!smsCaptchaEnabled || readFlag3(phoneInputBlocked) || readFlag41(captchaSending) || !form.smsCaptchaRequired) return
  // Also requires a ready, far-enough-dragged captcha that is not loading, a non-blank key and a
  // six-character code.
  if (!captchaReady || !captchaDraggedEnough || form.captchaLoading || form.captchaKey.isBlank() || captchaCode.length != 6) return
  // Unlike the screen's local version, the key includes the captcha key. Example:
  // "13800000000:k:123456". A new captcha with the same code therefore counts as a new attempt.
  val attemptKey = "$phone:${form.captchaKey}:$captchaCode"
  if (readSentCaptchaKey(sentCaptchaKey) == attemptKey) return
  setSentCaptchaKey(sentCaptchaKey, attemptKey)
  // The device is always remembered on this path, whatever the user chose elsewhere.
  model.sendSmsCode(
    phone = phone,
    captchaKey = form.captchaKey,
    captchaAnswer = captchaCode,
    rememberDevice = true,
  )
}

// Captcha answer field next to a tappable captcha image that requests a new one.
@Composable
fun PasswordCaptchaRow(
    answer: String,
    onAnswerChange: (String) -> Unit,
    imageDataUrl: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    numeric: Boolean = false,
) {
    // numeric switches the hint, the keyboard (number versus text) and the image width (128dp
    // versus 96dp) together.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            BlendField(
                answer,
                onAnswerChange,
                if (numeric) "6 位图形验证码" else "图形验证码",
                Icons.Default.VerifiedUser,
                if (numeric) KeyboardType.Number else KeyboardType.Text,
                enabled = !loading,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Refresh taps are ignored while loading, and the field is disabled at the same time.
        Surface(
            modifier = Modifier
                .size(width = if (numeric) 128.dp else 96.dp, height = 48.dp)
                .clip(AppCorners.card)
                .clickable(enabled = !loading) { onRefresh() },
            shape = AppCorners.card,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.46f)),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The spinner takes priority. With no image yet, a text prompt asks for a refresh,
                // so the box is never empty.
                when {
                    loading -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    imageDataUrl.isNotBlank() -> CaptchaImage(imageDataUrl, "图形验证码", Modifier.fillMaxSize())
                    else -> Text("刷新", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
            }
        }
    }
}

// Single-line filled text field on the muted surface, with a leading icon and the hint as placeholder.
@Composable
internal fun BlendField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType,
    secret: Boolean = false,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    // The hint is the TextField placeholder, so it disappears as soon as text is typed. The
    // indicator line shows only while focused, and secret masks the characters.
    TextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        isError = isError,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 16.sp),
        placeholder = { Text(label, color = MaterialTheme.colorScheme.secondary) },
        leadingIcon = { Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.secondary) },
        singleLine = true,
        shape = AppCorners.control,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = AppPalette.surfaceMuted,
            unfocusedContainerColor = AppPalette.surfaceMuted,
            disabledContainerColor = AppPalette.surfaceMuted,
            focusedIndicatorColor = MaterialTheme.colorScheme.primary,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        ),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

/**
 * Agreement line with two clickable spans that open the published documents by the ids "TERMS" and
 * "PRIVACY". The annotated string is remembered per opener, so it is rebuilt only when the opener
 * changes. The spans are drawn in the fixed link color and underlined, and the rest of the text
 * uses the theme's secondary color.
 */
@Composable
internal fun AgreementText() {
    val openDocument = rememberPublishedDocumentOpener()
    val highlightColor = MaterialTheme.colorScheme.secondary
    val link = Color(0xFFB85D00)
    val text = remember(openDocument) {
        buildAnnotatedString {
            append("查看")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "terms",
                    linkInteractionListener = { openDocument("TERMS") },
                    styles = TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))
                )
            ) {
                append("《用户服务协议》")
            }
            append("与")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "privacy",
                    linkInteractionListener = { openDocument("PRIVACY") },
                    styles = TextLinkStyles(SpanStyle(color = link, textDecoration = TextDecoration.Underline))
                )
            ) {
                append("《隐私政策》")
            }
        }
    }
    Text(text, color = highlightColor, fontSize = 15.sp)
}

/**
 * Masks only 11-character strings, keeping the first three and last four characters. Example:
 * 13812345678 becomes 138****5678. Any other length is returned unchanged.
 */
internal fun String.maskedPhoneForLogin(): String =
    if (length == 11) take(3) + "****" + takeLast(4) else this
