/*
 * Adapts a text-change callback by capturing the page, the view model and three states. It
 * forwards each new string as the last argument to onLoginPageTextInput.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

internal class LoginDialogLambda15(
    private val page: LoginFormPage,
    private val model: AppViewModel,
    private val showCodeStep: MutableState<Boolean>,
    private val passwordFallback: MutableState<Boolean>,
    private val phone: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = 
        onLoginPageTextInput(
            page,
            model,
            showCodeStep,
            passwordFallback,
            phone,
            p1,
        )
}
