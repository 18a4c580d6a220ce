/*
 * Runs confirmGuestPhoneLogin in a coroutine on scope and, once it returns, empties the entered
 * code. confirmGuestPhoneLogin raises uncertain, sends a confirm built from the stored outcome and
 * acknowledgement, and passes the response to acceptGuestPhoneOutcome.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GuestPhoneDialogAction7(
    private val runtime: AppRuntime,
    private val uncertain: MutableState<Boolean>,
    private val operation: MutableState<String>,
    private val outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    private val acknowledged: MutableState<Boolean>,
    private val onLogin: (PlatformAuthInfo) -> Unit,
    private val owner: String,
    private val ownerVersion: Long,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            scope.launch {
                try {
                    confirmGuestPhoneLogin(
                        runtime,
                        uncertain,
                        operation,
                        outcome,
                        acknowledged,
                        onLogin,
                        owner,
                        ownerVersion,
                        error,
                    )
                    if (current(runtime, owner, ownerVersion)) code.value = ""
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so the coroutine still ends as cancelled; without
                    // this, the generic catch below would show it as an error.
                    throw failure
                } catch (failure: Exception) {
                    // Nothing here lowers uncertain again, so after a thrown confirm it stays as
                    // confirmGuestPhoneLogin set it, true.
                    if (current(runtime, owner, ownerVersion)) error.value = failure.message ?: "失败"
                }
            }
        }
}
