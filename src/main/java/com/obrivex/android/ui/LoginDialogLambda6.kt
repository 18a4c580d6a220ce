/*
 * Bundles the form, the view model and four states into a no-argument callback. When invoked, it
 * calls onLoginFormAction with them in the same order they were captured.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class LoginDialogLambda6(
    private val form: LoginForm,
    private val model: AppViewModel,
    private val passwordFallback: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val captcha: MutableState<String>,
    private val showCodeStep: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = 
        onLoginFormAction(
            form,
            model,
            passwordFallback,
            password,
            captcha,
            showCodeStep,
        )
}
