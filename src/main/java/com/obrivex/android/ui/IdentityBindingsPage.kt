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
import kotlinx.coroutines.launch

@Composable
internal fun IdentityBindingsPage(vm: AppViewModel) {
    // Without a runtime nothing is rendered and no load is started.
    if (vm.runtime == null) return
    var accounts by remember { mutableStateOf<PlatformApi.IdentityAccounts?>(null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var revokeTarget by remember { mutableStateOf<PlatformApi.IdentityBinding?>(null) }
    var challenge by remember { mutableStateOf("") }
    var developmentCode by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var proof by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    suspend fun readAccounts(): PlatformApi.IdentityAccounts? = communityRead {
        vm.communityRequest(true) { it.identityAccounts() }
    }

    fun load() {
        // Setting busy before launching blocks a second tap that lands before the coroutine
        // starts; busy is set again inside the coroutine.
        if (busy) return
        busy = true
        scope.launch {
            busy = true
            error = ""
            try {
                accounts = readAccounts()
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the load instead of
                // showing it as an error.
                if (e is CancellationException) throw e
                error = e.message ?: "绑定账号加载失败"
            } finally {
                // Clearing busy in finally re-enables the buttons whether the read succeeds, fails
                // or is cancelled.
                busy = false
            }
        }
    }

    // The Unit key runs this once on entering composition, not on every recomposition.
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
            // The full note appears once guestCount reaches guestLimit, so 3 / 3 shows it and 2 /
            // 3 does not.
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
                        // Blank counts as missing: displayName is used first, then maskedName,
                        // then the placeholder.
                        val displayName = binding.displayName.orEmpty().ifBlank {
                            binding.maskedName.orEmpty().ifBlank { "未命名" }
                        }
                        val username = binding.username?.let { " · @$it" }.orEmpty()
                        val currentMarker = if (binding.current) " · 当前账号" else ""
                        Text(displayName + username + currentMarker)
                    }
                    // Revoke buttons are hidden while a dialog is open, so only one binding can be
                    // the target at a time.
                    if (binding.accountKind == "GUEST" && revokeTarget == null) {
                        TextButton(
                            shape = AppCorners.control,
                            onClick = {
                                revokeTarget = binding
                                challenge = ""
                                proof = ""
                                code = ""
                            },
                            enabled = !busy,
                        ) { Text("解除") }
                    }
                }
            }
            // This note shows whenever no binding is a guest, including when the list is empty.
            if (current.bindings.none { it.accountKind == "GUEST" }) {
                Text(
                    "当前没有绑定实名的游客账号；正式账号的实名不在此解除。",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    fontSize = 13.sp,
                )
            }
        }
        TextButton(
            shape = AppCorners.control,
            onClick = { load() },
            enabled = !busy,
        ) { Text(if (error.isNotBlank()) "重试" else "刷新") }
        // The spinner shows only before the first result arrives; a refresh keeps the old list on
        // screen.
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

    revokeTarget?.let { target ->
        fun resetFlow() {
            revokeTarget = null
            challenge = ""
            developmentCode = ""
            code = ""
            proof = ""
        }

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
                fun request() {
                    if (busy) return
                    scope.launch {
                        busy = true
                        error = ""
                        try {
                            val response = communityRead {
                                vm.communityRequest(
                                    false,
                                    revokeIdentityRequest(target.bindingId),
                                )
                            }
                            // A fresh challenge clears any earlier proof, and code starts as the
                            // development code, or empty when the response has none.
                            challenge = response.challengeId
                            proof = ""
                            developmentCode = response.developmentCode.orEmpty()
                            code = developmentCode
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            error = e.message ?: "解除验证发送失败"
                        }
                        busy = false
                    }
                }

                fun confirm() {
                    if (busy) return
                    scope.launch {
                        busy = true
                        error = ""
                        try {
                            communityRead {
                                vm.communityRequest(
                                    false,
                                    confirmRevokeIdentityRequest(
                                        target.bindingId,
                                        challenge,
                                        proof.trim(),
                                    ),
                                )
                            }
                            // The dialog closes as soon as the revoke is confirmed; a failure
                            // while re-reading the list then shows only as page error text.
                            resetFlow()
                            accounts = readAccounts()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            error = e.message ?: "解除失败"
                        }
                        busy = false
                    }
                }

                Column {
                    Text("「${target.displayName.orEmpty().ifBlank { target.maskedName ?: "未命名" }}」的实名绑定将被清除，且不可撤销。")
                    // The development code is shown only once a challenge exists and the response
                    // carried a non-blank code.
                    if (challenge.isNotBlank() && developmentCode.isNotBlank()) {
                        Text("开发环境验证码：$developmentCode", fontWeight = FontWeight.SemiBold)
                    }
                    // Input stays disabled until a challenge exists, so proof is only collected
                    // for a live challenge.
                    OutlinedTextField(
                        value = proof,
                        onValueChange = { proof = it },
                        enabled = challenge.isNotBlank(),
                        singleLine = true,
                        label = { Text("正式账号验证凭据") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // One button drives both steps: with no challenge it sends verification, and
                    // afterwards it confirms, which needs a non-blank proof.
                    TextButton(
                        shape = AppCorners.control,
                        onClick = { if (challenge.isBlank()) request() else confirm() },
                        enabled = !busy && (challenge.isBlank() || proof.isNotBlank()),
                    ) {
                        Text(if (challenge.isBlank()) "发送验证" else "确认解除")
                    }
                }
            },
        )
    }
}

/** A revoke verification sent for one binding: its challenge and, in development, the code. */
private class IdentityRevokeChallenge(val challengeId: String, val developmentCode: String?)

/** Sends the verification for revoking [bindingId]. */
private fun revokeIdentityRequest(bindingId: String): suspend (PlatformApi) -> IdentityRevokeChallenge = { api ->
    api.identityChallenge(bindingId).let { (challenge, code) -> IdentityRevokeChallenge(challenge, code) }
}

/** Verifies [proof] against [challenge] and revokes [bindingId] with the step-up proof it returns. */
private fun confirmRevokeIdentityRequest(bindingId: String, challenge: String, proof: String): suspend (PlatformApi) -> String = { api ->
    api.identityRevoke(bindingId, api.identityChallengeVerify(challenge, proof), java.util.UUID.randomUUID().toString())
}
