/*
 * Shows the accounts bound to the signed-in user's real-name identity, with the guest quota and
 * one row per binding, and lets the user start revoking a guest binding in a dialog. The page
 * keeps its data and the revoke flow in remembered MutableState holders. It passes those holders
 * by reference to helpers such as runBindingAction and IdentityBindingsColumnContent, so the
 * helpers read and write the same values the page renders. load() calls the top-level readAccounts
 * and stores either the result or an error message, and a revoke lasts from a row's button setting
 * the target until the target is cleared. The top-level functions wrap the same steps for callers
 * that hold the state holders directly.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.PlatformApi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun IdentityBindingsPage(vm: AppViewModel) {
    // Returns before any state is remembered, so the page renders nothing while the view model has
    // no runtime.
    if (vm.runtime == null) return
    // Each value is kept both as its MutableState object and as a delegated var: the page reads
    // and writes the var, and it passes the object to helpers so they change the very same state.
    val accountsState = remember { mutableStateOf<PlatformApi.IdentityAccounts?>(null) }
    var accounts by accountsState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val revokeTargetState = remember { mutableStateOf<PlatformApi.IdentityBinding?>(null) }
    var revokeTarget by revokeTargetState
    val challengeState = remember { mutableStateOf("") }
    var challenge by challengeState
    val developmentCodeState = remember { mutableStateOf("") }
    var developmentCode by developmentCodeState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val proofState = remember { mutableStateOf("") }
    var proof by proofState
    // These two have no local var; on this page only runBindingAction receives them.
    val operationKeyState = remember { mutableStateOf("") }
    val revokingState = remember { mutableStateOf(false) }
    // The scope belongs to this composition, and its coroutines are cancelled when the page
    // leaves, which is why load() rethrows CancellationException.
    val scope = rememberCoroutineScope()

    // This local function takes no parameters, so the call inside it resolves to the top-level
    // readAccounts(vm) and does not recurse.
    suspend fun readAccounts(): PlatformApi.IdentityAccounts? = readAccounts(vm)

    fun load() {
        // busy is checked and set before launching, so a second tap made before the coroutine
        // starts does not start a second read.
        if (busy) return
        busy = true
        scope.launch {
            busy = true
            error = ""
            try {
                // accounts is replaced only on success; after a failure the previous list stays on
                // screen together with the error.
                accounts = readAccounts()
            } catch (e: Exception) {
                // Cancellation is passed on so that a page leaving composition is not reported as
                // a load failure.
                if (e is CancellationException) throw e
                // A missing message falls back to fixed text; error was cleared at the start of
                // this load, so only the latest failure shows.
                error = e.message ?: "绑定账号加载失败"
            } finally {
                // Runs on success, failure and cancellation, so the buttons always re-enable.
                busy = false
            }
        }
    }

    // With Unit as its key, the first load runs once when the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        accounts?.let { current ->
            Text(
                "实名信息：${current.subjectMaskedName ?: "—"} · ${current.subjectMaskedNumber ?: "—"}",
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // Example: guestCount 3 and guestLimit 3 give "游客名额 3 / 3" followed by the full-quota
            // hint, while 2 of 3 give no hint. The if-expression is the last operand of the
            // concatenation.
            Text(
                "游客名额 " + current.guestCount + " / " + current.guestLimit +
                    if (current.guestCount >= current.guestLimit) "（已满，解除闲置游客或升级已有游客后才能新增）" else "",
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            current.bindings.forEach { binding ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = if (binding.accountKind == "GUEST") "游客账号" else "正式账号",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Falls back from display name to masked name to a fixed label, treating
                        // null and blank alike; for example, displayName " " with maskedName "张*"
                        // shows "张*".
                        val displayName = binding.displayName.orEmpty().ifBlank {
                            binding.maskedName.orEmpty().ifBlank { "未命名" }
                        }
                        // A username "amy" gives " · @amy"; a null username adds nothing.
                        val username = binding.username?.let { " · @$it" }.orEmpty()
                        val currentMarker = if (binding.current) " · 当前账号" else ""
                        Text(displayName + username + currentMarker)
                    }
                    // Only guest rows get the button, and every button disappears while a dialog
                    // is open, so only one target is held at a time.
                    if (binding.accountKind == "GUEST" && revokeTarget == null) {
                        // Setting revokeTarget opens the dialog below. Challenge, proof and code
                        // are cleared first so that values from a previous attempt do not carry
                        // over.
                        TextButton(
                            shape = AppCorners.control,
                            onClick = {
                                revokeTarget = binding
                                challenge = ""
                                proof = ""
                                code = ""
                                // The code is sent as the dialog opens.
                                runBindingAction(scope, vm, busyState, errorState, binding, challengeState, developmentCodeState, codeState, proofState, operationKeyState, revokingState)
                            },
                            enabled = !busy,
                        ) { Text("解除") }
                    }
                }
            }
            // Also shown when bindings is empty, because none is true for an empty list.
            if (current.bindings.none { it.accountKind == "GUEST" }) {
                Text(
                    "当前没有绑定实名的游客账号；正式账号的实名不在此解除。",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    fontSize = 13.sp,
                )
            }
        }
        // Disabled while a load or a dialog step is running; the label becomes retry after a
        // failed load.
        TextButton(
            shape = AppCorners.control,
            onClick = { load() },
            enabled = !busy,
        ) { Text(if (error.isNotBlank()) "重试" else "刷新") }
        // The spinner shows only before any list has loaded and while no error is set; later
        // refreshes keep the old list on screen instead.
        if (accounts == null && error.isBlank()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.5.dp)
            }
        }
        if (error.isNotEmpty()) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }

    // The dialog exists exactly while revokeTarget is non-null, so setting it to null closes the
    // dialog, whether that happens here or in a helper holding revokeTargetState.
    revokeTarget?.let { target ->
        fun resetFlow() {
            // Clearing the target closes the dialog, and the remaining per-attempt values are
            // emptied so the next revoke starts blank.
            revokeTarget = null
            challenge = ""
            developmentCode = ""
            code = ""
            proof = ""
        }

        // Outside taps and back presses close the dialog only when no step is running, matching
        // the disabled cancel button.
        AlertDialog(
            onDismissRequest = { if (!busy) resetFlow() },
            // The send/confirm action is part of the dialog body.
            confirmButton = {},
            dismissButton = {
                TextButton(
                    shape = AppCorners.control,
                    onClick = { resetFlow() },
                    enabled = !busy,
                ) { Text("取消") }
            },
            title = { Text("确认解除游客账号") },
            text = {
                IdentityBindingsColumnContent(target, scope, vm, proofState, challengeState, busyState, errorState, developmentCodeState, codeState, revokeTargetState, accountsState).Content()
            },
        )
    }
}

/** The accounts bound to the signed-in account's real-name identity. */
internal suspend fun readAccounts(vm: AppViewModel): PlatformApi.IdentityAccounts = communityRead {
    // it is the platform API that communityRequest hands in, and identityAccounts() is the read
    // performed with it.
    vm.communityRequest(true) { it.identityAccounts() }
}

/** Closes the revoke flow: no target, challenge, development code, code or proof. */
internal fun resetFlow(
    revokeTarget: MutableState<PlatformApi.IdentityBinding?>,
    challenge: MutableState<String>,
    developmentCode: MutableState<String>,
    code: MutableState<String>,
    proof: MutableState<String>,
) {
    // Does the same reset as the page's local resetFlow but works on the state holders, so code
    // outside the composable can close the flow.
    revokeTarget.value = null
    challenge.value = ""
    developmentCode.value = ""
    code.value = ""
    proof.value = ""
}

/** The revoke request of [target] with the proof as it is when the request runs. */
internal fun revokeRequest(target: PlatformApi.IdentityBinding, operationKey: String, proof: MutableState<String>): suspend (PlatformApi) -> String =
    IdentityBindingsRevokeRequest(target, operationKey, proof)::invoke

/** Sends the code for [binding] (the bindings dialog's 获取验证). */
internal suspend fun identityBindingsStartProof(
    model: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    binding: PlatformApi.IdentityBinding,
    challenge: MutableState<String>,
    developmentCode: MutableState<String>,
) = coroutineScope { IdentityBindingsChallenge(model, busy, error, binding, challenge, developmentCode)(this) }

/** Checks the entered code and keeps the proof it gives (the bindings dialog's 提交验证). */
internal suspend fun identityBindingsConfirmCode(
    model: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    challenge: MutableState<String>,
    code: MutableState<String>,
    proof: MutableState<String>,
) = coroutineScope { IdentityBindingsVerify(model, busy, error, challenge, code, proof)(this) }

/** Revokes [binding] with the proof (the bindings dialog's 解除绑定). */
internal suspend fun identityBindingsRevoke(
    model: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    binding: PlatformApi.IdentityBinding,
    operationKey: String,
    proof: MutableState<String>,
    revokeTarget: MutableState<PlatformApi.IdentityBinding?>,
    challenge: MutableState<String>,
    developmentCode: MutableState<String>,
    code: MutableState<String>,
    view: MutableState<PlatformApi.IdentityAccounts?>,
) = revokeIdentityBinding(model, busy, error, binding, operationKey, proof, revokeTarget, challenge, developmentCode, code, view)
