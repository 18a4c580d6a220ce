/*
 * Renders a panel for removing one identity binding in three stages, chosen only from shared
 * state. With proof and challenge both blank, it offers a button to request verification. With a
 * challenge but no proof, it takes a six-digit code. Once proof is set, it offers the final
 * unbind. Each button launches a suspend helper on the given scope and passes it the same
 * MutableState holders, so any change the helper makes there switches the stage on recomposition.
 * While busy is true every control is disabled, and a non-empty error shows under any stage.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.PlatformApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every holder belongs to the caller and is shared with the helper
 * functions, so this class only reads them to choose what to draw, apart from writing the typed
 * code.
 */
class IdentityBindingsColumnContent(
    private val binding: PlatformApi.IdentityBinding,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val proof: MutableState<String>,
    private val challenge: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val developmentCode: MutableState<String>,
    private val code: MutableState<String>,
    private val revokeTarget: MutableState<PlatformApi.IdentityBinding?>,
    private val view: MutableState<PlatformApi.IdentityAccounts?>
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Falls back from displayName to maskedName to a fixed placeholder, treating null and
            // blank alike; for example displayName "  " with maskedName "Z**" gives "Z**".
            val title = (binding.displayName ?: "").ifBlank {
                (binding.maskedName ?: "").ifBlank {
                    "\u672a\u547d\u540d"
                }
            }
            // Added only when username is non-null: "abc" yields " · @abc", and an empty username
            // still yields the bare " · @".
            val suffix = binding.username?.let {
                " \u00b7 @" + it
            } ?: ""
            Text(
                "目标：" + title + suffix
            )
            // Fixed notice shown in every stage, describing what unbinding does to sessions and
            // account data.
            Text(
                "解除后账号保留、数据不删除，但登录会话与正在进行的游戏会立即退出并回到未实名状态；再次游玩只需重新登录（无需重新实名），下载安装包仍需实名。防沉迷累计时长不清零。",
                fontSize = 13.sp
            )
            if (proof.value.isBlank()) {
                if (challenge.value.isBlank()) {
                    // The click lambda is remembered keyed on scope, model and binding, so it is
                    // recreated only when one of them changes.
                    Button(
                        onClick = remember(scope, model, binding) {
                            {
                                scope.launch {
                                    identityBindingsStartProof(
                                        model,
                                        busy,
                                        error,
                                        binding,
                                        challenge,
                                        developmentCode
                                    )
                                }
                                // The explicit Unit makes the lambda return Unit instead of the
                                // Job from launch, matching the () -> Unit type that onClick
                                // expects.
                                Unit
                            }
                        },
                        enabled = !busy.value,
                        shape = AppCorners.control
                    ) {
                        Text("获取验证")
                    }
                } else {
                    // The development code is shown only when non-empty, as a hint above the
                    // input.
                    if (developmentCode.value.isNotEmpty()) {
                        Text(
                            "本地测试验证码：" + developmentCode.value,
                            fontSize = 13.sp
                        )
                    }
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = remember {
                            {
                                // Drops every non-digit and keeps the first six digits, so pasting
                                // "12-34 567" stores "123456"; the submit button below relies on
                                // this cap.
                                code.value = it.filter(Character::isDigit).take(6)
                                Unit
                            }
                        },
                        enabled = !busy.value,
                        label = {
                            Text("验证码")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    // Enabled only at exactly six digits, so five typed digits leave it disabled.
                    Button(
                        onClick = remember(scope, model) {
                            {
                                scope.launch {
                                    identityBindingsConfirmCode(
                                        model,
                                        busy,
                                        error,
                                        challenge,
                                        code,
                                        proof
                                    )
                                }
                                Unit
                            }
                        },
                        enabled = !busy.value && code.value.length == 6,
                        shape = AppCorners.control
                    ) {
                        Text("提交验证")
                    }
                }
            } else {
                Text("安全验证已通过，确认解除？", fontSize = 13.sp)
                Button(
                    onClick = remember(scope, model, binding) {
                        {
                            // UUID-shaped request id built from 32 random hex digits
                            val hex = buildString {
                                repeat(32) {
                                    append("0123456789abcdef".random())
                                }
                            }
                            // Splits the 32 digits into groups of 8, 4, 4, 4 and the remaining 12,
                            // giving 36 characters with hyphens; the id is built inside the click,
                            // so each tap sends a new one.
                            val requestId = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" +
                                hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
                            scope.launch {
                                // The revoke call receives the proof and every stage holder along
                                // with the new id.
                                identityBindingsRevoke(
                                    model,
                                    busy,
                                    error,
                                    binding,
                                    requestId,
                                    proof,
                                    revokeTarget,
                                    challenge,
                                    developmentCode,
                                    code,
                                    view
                                )
                            }
                            Unit
                        }
                    },
                    enabled = !busy.value,
                    shape = AppCorners.control
                ) {
                    Text("解除绑定")
                }
            }
            // Placed after all stages, so a message from any helper stays visible whichever stage
            // is shown.
            if (error.value.isNotEmpty()) {
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
        }
    }
}
