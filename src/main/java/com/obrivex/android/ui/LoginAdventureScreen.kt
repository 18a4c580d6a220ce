/*
 * Wraps the login form in the adventure layout and passes the keyboard inset through. The page
 * decides whether artwork is drawn, and dismissEnabled is passed as false whenever the page shows
 * artwork. This means onDismiss is only enabled for pages without artwork.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Places the login form for [page] inside the adventure layout.
 */
@Composable
private fun LoginAdventureScreen(
    keyboardInset: Dp,
    page: LoginFormPage,
    onDismiss: () -> Unit,
    form: LoginForm,
    vm: AppViewModel,
    choosingMethod: MutableState<Boolean>,
    normalizedPhone: String,
    carrierLauncher: CarrierLoginLauncher,
    passwordAccount: MutableState<String>,
    phone: MutableState<String>,
    smsCode: MutableState<String>,
    codeStep: MutableState<Boolean>,
    captchaAnswer: MutableState<String>,
    rememberDevice: MutableState<Boolean>,
    phoneValid: Boolean,
    passwordFallback: MutableState<Boolean>,
    forgetGuest: MutableState<Boolean>,
    replaceUncertainGuest: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
    password: MutableState<String>,
    canRequestSms: Boolean,
) = LoginAdventureLayout(
    keyboardInset = keyboardInset,
    dismissEnabled = !page.showArtwork,
    showArtwork = page.showArtwork,
    onDismiss = onDismiss,
) {
    // The MutableState holders are passed as they are, not their values, so edits the form makes
    // land in the caller's state. normalizedPhone, phoneValid and canRequestSms are plain values
    // from the caller, so the form only sees new ones when this function recomposes.
    LoginScreenLoginForm(
        form = form,
        model = vm,
        guestExpanded = choosingMethod,
        pendingPhone = normalizedPhone,
        carrierLauncher = carrierLauncher,
        loginAccount = passwordAccount,
        loginPhone = phone,
        loginSmsCode = smsCode,
        captchaStep = codeStep,
        captchaAnswer = captchaAnswer,
        agreedTerms = rememberDevice,
        loginPhoneValid = phoneValid,
        passwordMode = passwordFallback,
        showGuestReRegisterConfirm = forgetGuest,
        showGuestStateConfirm = replaceUncertainGuest,
        registerMode = registerMode,
        loginPassword = password,
        canSendSms = canRequestSms,
        page = page,
        modifier = Modifier.fillMaxWidth(),
    )
}
