package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Form action callback that passes the captured form, model and four state holders unchanged to
 * onLoginFormAction.
 */
internal class LoginDialogLambda6(
    private val form: LoginForm,
    private val model: AppViewModel,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = 
        onLoginFormAction(
            form,
            model,
            state,
            state1,
            state2,
            state3,
        )
}
