/*
 * Runs a creator-portal mutation through the view model and handles the result. On success it
 * calls the success hook, dismisses, refreshes and shows a toast. On failure it stores the error
 * message, or a fallback when the message is blank, and calls the failure hook.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class PortalMutationSubmitter(
    private val vm: AppViewModel,
    private val action: PortalMutation,
    private val dismiss: () -> Unit,
    private val refresh: () -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun submit() = try {
        vm.actCreatorPortal(action.path, action.delete, action.body)
        action.onSuccess()
        dismiss()
        refresh()
        showToast(action.successMessage)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message?.takeIf(String::isNotBlank) ?: "操作失败，请重试"
        action.onFailure()
    } finally {
        // 无论结果如何都恢复交互。
        busy.value = false
    }
}
