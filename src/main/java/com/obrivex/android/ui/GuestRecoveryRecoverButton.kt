/*
 * Renders the retry-recovery button. Each tap resets the shared failure flags, marks the dialog
 * busy and launches the login task in the given scope. The task clears busy when it finishes.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun GuestRecoveryRecoverButton(
    scope: CoroutineScope,
    runtime: AppRuntime,
    model: AppViewModel,
    busy: MutableState<Boolean>,
    failure: MutableState<String>,
    uncertain: MutableState<Boolean>,
    offerClear: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    TextButton(
        enabled = !busy.value,
        shape = AppCorners.control,
        onClick = {
            busy.value = true
            failure.value = ""
            uncertain.value = false
            offerClear.value = false
            scope.launch {
                GuestRecoveryLoginTask(runtime, model, confirm, uncertain, failure, offerClear, busy).run()
            }
        },
    ) {
        Text("重试恢复")
    }
}
