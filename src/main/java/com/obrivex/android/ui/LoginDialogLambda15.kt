package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Text-change callback that passes each new value, with the captured page, model and states, to
 * onLoginPageTextInput.
 */
internal class LoginDialogLambda15(
    private val page: LoginFormPage,
    private val model: AppViewModel,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = 
        onLoginPageTextInput(
            page,
            model,
            state,
            state1,
            state2,
            p1,
        )
}
