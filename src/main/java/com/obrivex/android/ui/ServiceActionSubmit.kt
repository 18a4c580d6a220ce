/*
 * Sends the action's path, method and body through the view model, passes the response to
 * completed, then dismisses; other failures set errorState, and busyState always ends false.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitServiceAction(
    vm: AppViewModel,
    action: ServiceAction,
    dismiss: () -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val response = vm.actCreatorService(action.path, action.method, action.body)
        action.completed(response)
        dismiss()
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        errorState.value = e.message ?: "操作失败，请重试"
    } finally {
        busyState.value = false
    }
}
