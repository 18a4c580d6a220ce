/*
 * A no-argument action that forwards its captured page, form, view model, busy flag and six login
 * states to onLoginPageAction, in the order they were captured.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class LoginDialogLambda3(
    private val page: LoginFormPage,
    private val form: LoginForm,
    private val model: AppViewModel,
    private val busy: Boolean,
    private val choosingMethod: MutableState<Boolean>,
    private val passwordFallback: MutableState<Boolean>,
    private val registerMode: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val rememberDevice: MutableState<Boolean>,
    private val captcha: MutableState<String>,
) : Function0<Unit> {
    /**
     * busy is a Boolean copied when this object is built, so it keeps that value. The MutableState
     * arguments are live holders, so the handler reads their values as of the call.
     */
    override fun invoke() = 
        onLoginPageAction(
            page,
            form,
            model,
            busy,
            choosingMethod,
            passwordFallback,
            registerMode,
            phone,
            rememberDevice,
            captcha,
        )
}
