/*
 * Repeats the confirm for the pending operation with fixed flags and writes the response into the
 * dialog state itself, without going through acceptGuestPhoneOutcome. Writes happen only while the
 * dialog is still current.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GuestPhoneDialogAction9(
    private val runtime: AppRuntime,
    private val operation: MutableState<String>,
    private val onLogin: (PlatformAuthInfo) -> Unit,
    private val owner: String,
    private val ownerVersion: Long,
    private val outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    private val uncertain: MutableState<Boolean>,
    private val acknowledged: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            // With no pending operation id the click does nothing, so a confirm is never sent with
            // an empty id.
            if (operation.value.isNotEmpty()) {
                // uncertain is raised before the request and lowered only after a current
                // response. A thrown failure leaves it true.
                uncertain.value = true
                scope.launch {
                    try {
                        // This path always sends switchExisting true and no acknowledgement,
                        // whatever the stored outcome says.
                        val result = runtime.api.guestPhoneConfirm(
                            operation = operation.value,
                            switchExisting = true,
                            acknowledgeNoMerge = false,
                        )
                        if (!current(runtime, owner, ownerVersion)) return@launch
                        uncertain.value = false
                        // The session is removed before the outcome is stored, so the dialog state
                        // never keeps auth info. The session reaches only onLogin.
                        outcome.value = result.copy(session = null)
                        acknowledged.value = false
                        code.value = ""
                        result.session?.also(onLogin)
                        // Only a COMPLETE state clears the id. Any other state, SWITCH_REQUIRED
                        // for example, keeps it, so a later confirm or cancel can still use it.
                        if (result.state == "COMPLETE") operation.value = ""
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        if (current(runtime, owner, ownerVersion)) error.value = failure.message ?: "失败"
                    }
                }
            }
        }
}
