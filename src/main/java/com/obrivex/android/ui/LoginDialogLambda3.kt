package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Zero-argument action callback. busy is copied as a plain Boolean when this object is built, so
 * later changes to busy are not seen here.
 */
internal class LoginDialogLambda3(
    private val page: LoginFormPage,
    private val form: LoginForm,
    private val model: AppViewModel,
    private val busy: Boolean,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<String>,
    private val state4: MutableState<Boolean>,
    private val state5: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() = 
        onLoginPageAction(
            page,
            form,
            model,
            busy,
            state,
            state1,
            state2,
            state3,
            state4,
            state5,
        )
}
