/*
 * Renders a text button, disabled while the form is busy, that clears forgetGuest and asks the
 * view model to forget the guest and log in.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LoginScreenForgetGuestButton(
    form: LoginForm,
    vm: AppViewModel,
    forgetGuest: MutableState<Boolean>,
) {
    TextButton(
        enabled = !form.busy,
        onClick = remember(vm) {
            {
                forgetGuest.value = false
                vm.forgetGuestAndLogin()
            }
        },
    ) { Text("解除绑定，并继续登录现有账号") } }
