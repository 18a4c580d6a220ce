/*
 * Chooses the QR web-login dialog's one action button from shared state. After a successful
 * confirmation it shows a finish button. While an unexpired approval is present it shows a confirm
 * button, and otherwise it shows a scan button. The caller owns every MutableState holder. This
 * composable reads them to pick a branch and writes them from click handlers, so the dialog
 * recomposes as they change.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.QrWebLoginApproval
import com.obrivex.android.platform.QrWebLoginTicket

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun QrWebLoginDialogActions(
    onClose: () -> Unit,
    expired: Boolean,
    scope: CoroutineScope,
    vm: AppViewModel,
    scan: () -> Unit,
    doneState: MutableState<Boolean>,
    approvalState: MutableState<QrWebLoginApproval?>,
    busyState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    confirmationAttemptedState: MutableState<Boolean>,
    ticketState: MutableState<QrWebLoginTicket?>,
    scannerReturnedState: MutableState<Boolean>,
) {
    // Branches are checked in order, so a finished confirmation wins even if an approval is still
    // held, and an expired approval falls through to scanning again.
    when {
        doneState.value -> ConfirmationButton(onClick = onClose, enabled = true) {
            Text("完成")
        }

        approvalState.value != null && !expired -> ConfirmationButton(
            onClick = {
                val current = approvalState.value ?: return@ConfirmationButton
                busyState.value = true
                errorState.value = null
                confirmationAttemptedState.value = true
                scope.launch {
                    try {
                        vm.communityRequest(true) { it.confirmWebLogin(current) }
                        doneState.value = true
                    } catch (e: CancellationException) {
                        // Rethrowing cancellation lets the coroutine stop normally instead of
                        // reporting it as a confirmation error.
                        throw e
                    } catch (e: Exception) {
                        // The confirmation may already have reached the server, so closing does not undo it.
                        errorState.value = (e.message ?: "确认结果暂未收到") + "。请核对网页状态；关闭此窗口不会撤销已确认的登录。"
                    } finally {
                        // This runs on success, failure and cancellation alike, so both buttons
                        // are re-enabled after every outcome.
                        busyState.value = false
                    }
                }
            },
            enabled = !busyState.value && !scanningState.value,
        ) {
            Text("确认登录")
        }

        else -> ConfirmationButton(
            onClick = {
                ticketState.value = null
                approvalState.value = null
                launchScanner(scan, busyState, scanningState, errorState, scannerReturnedState)
            },
            enabled = !busyState.value && !scanningState.value,
        ) {
            Text("扫码")
        }
    }
}
