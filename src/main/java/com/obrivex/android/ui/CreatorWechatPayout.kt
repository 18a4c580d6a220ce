/*
 * Renders a creator's WeChat payout card from one portal resource holding binding, policy and
 * payout data, with hints about availability and actions to authorize and confirm a payout account
 * and to query or confirm individual payouts. Every action goes through runAction, which allows
 * one action at a time, launches it in the composition's coroutine scope and reloads the resource
 * when it succeeds. Action state is remembered per account scope and session, so a change of
 * either yields fresh state and the disposable effect cancels the running job. Multi-step actions
 * call requireCurrent after each round trip, so a flow started for another account stops before
 * its next step.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun CreatorWechatPayout(vm: AppViewModel, reloadKey: Int) {
    val localAccountScopeId = LocalCreatorAccountId.current
    val accountSession = vm.runtime?.authStore?.accountSession?.collectAsState()?.value
    val resource = portalResource(vm, "/api/developer/earnings/wechat", reloadKey, true)
    val wechatLauncher = rememberWechatPayoutLauncher()
    val scope = rememberCoroutineScope()
    val busy = remember(localAccountScopeId, accountSession) { mutableStateOf(false) }
    // Also keyed on the pending binding id, so a tick left over from an earlier pending intent is
    // cleared when the server reports a different one.
    var confirmAccepted by remember(localAccountScopeId, accountSession, resource.data?.get("binding").text("pendingId")) {
        mutableStateOf(false)
    }
    val message = remember(localAccountScopeId, accountSession) { mutableStateOf("") }
    // Holds the launched action so the effect below can cancel it.
    val actionJob = remember(localAccountScopeId, accountSession) { mutableStateOf<Job?>(null) }
    // onDispose runs when either key changes or the card leaves composition, cancelling an action
    // started under the previous account.
    DisposableEffect(localAccountScopeId, accountSession) {
        onDispose { actionJob.value?.cancel() }
    }
    val binding = resource.data?.get("binding")
    val policy = resource.data?.get("policy")

// Does nothing if an action is already busy or there is no runtime, auth store or guard request.
// The request is handed to the action so it can check after each step that it still belongs to the
// current account.
fun runAction(action: suspend (AccountRequestGuard.Request) -> Unit) {
    if (busy.value) return
    val runtime = vm.runtime ?: return
    val authStore = runtime.authStore ?: return
    val request = AccountRequestGuard().begin(authStore) ?: return
    busy.value = true
    message.value = ""
    actionJob.value = scope.launch {
        try {
            action(request)
            // Reloads only for a still-current request, so a result finished under another account
            // does not refresh the new account's view.
            if (request.isCurrent()) resource.reload?.invoke()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An exception with no message falls back to a generic prompt to refresh the record.
            if (request.isCurrent()) message.value = error.message ?: "处理结果待核对，请刷新原记录"
        } finally {
            if (request.isCurrent()) busy.value = false
        }
    }
}

    PortalCard {
        Text("微信收款", fontWeight = FontWeight.SemiBold)
        PortalResourceState(resource)
        if (resource.data != null) {
            if (!policy.flag("enabled")) PortalHint("微信提现暂未开放，已有收益和支付宝提现保留。")
            // Shown only when authorization is neither ready nor already bound.
            if (!binding.flag("authorizationReady") && !binding.flag("bound")) {
                PortalHint("微信收款授权暂未就绪，请稍后重试或联系平台。")
            }
            if (!wechatLauncher.available) PortalHint("当前 App 版本尚不支持微信授权及确认收款，请使用已支持的版本。")

            if (binding.flag("bound")) PortalHint("已绑定 ${binding.text("maskedWechat")}。打款将核验与平台实名一致。")
            else {
                PortalHint("授权仅用于绑定本人收款微信，请在微信授权后返回此处确认绑定。")
                Button(
                    enabled = !busy.value && wechatLauncher.available && binding.flag("authorizationReady"),
                    onClick = {
                        runAction {
                            // Three steps: the server issues an appId and state, the WeChat
                            // launcher returns an authorization code, and the exchange sends that
                            // same state with the code.
                            val launch = vm.actCreatorService("/api/developer/earnings/wechat/authorization", "POST")
                            requireCurrent(it)
                            val authorizationCode = wechatLauncher.authorize(launch.text("appId"), launch.text("state"))
                            requireCurrent(it)
                            vm.actCreatorService("/api/developer/earnings/wechat/authorization/exchange", "POST", JsonValue.obj(mapOf(
                                "state" to JsonValue.str(launch.text("state")), "code" to JsonValue.str(authorizationCode)
                            )))
                            requireCurrent(it)
                            message.value = "微信授权已返回，请核对下方收款身份并确认绑定。"
                        }
                    },
                ) { Text(if (busy.value) "正在处理…" else "授权本人收款微信") }
            }

            // A non-blank pendingId is the intent the exchange left awaiting the user's
            // confirmation.
            val pendingId = binding.text("pendingId")
            if (pendingId.isNotBlank()) {
                PortalHint("待绑定：${binding.text("pendingWechat")}")
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = confirmAccepted,
                        onCheckedChange = { confirmAccepted = it },
                        enabled = !busy.value,
                    )
                    Text("确认绑定本人的收款微信")
                }
                Button(
                    enabled = confirmAccepted && !busy.value,
                    onClick = {
                        runAction {
                            // Sends the pending id as intentId with accepted set to true, using
                            // the binding read in the composition that drew this button.
                            vm.actCreatorService("/api/developer/earnings/wechat/binding-confirm", "POST", JsonValue.obj(mapOf(
                                "intentId" to JsonValue.str(binding.text("pendingId")), "accepted" to JsonValue.bool(true)
                            )))
                            requireCurrent(it)
                            confirmAccepted = false
                            message.value = "收款微信已绑定，网页刷新后可申请微信提现。"
                        }
                    },
                ) { }
            }

            PortalHint("提现申请在网页收入中心提交。审核通过后，在这里确认领取；申请或打开微信页面均不代表到账。")
            rows(resource.data?.get("payouts")).forEach { payout ->
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // Only PROCESSING payouts use transferState; for example status PROCESSING with
                // transferState CANCELING shows the cancel-check label, while any other status
                // goes through portalStatus.
                val displayStatus = if (payout.text("status") == "PROCESSING") when (payout.text("transferState")) {
                    "WAIT_USER_CONFIRM" -> "待本人确认收款"; "TRANSFERING" -> "微信转账中"; "CANCELING" -> "撤销核对中"
                    "UNKNOWN" -> "结果待核对"; else -> "微信处理中"
                } else portalStatus(payout.text("status"))
                // The amount is read in cents and formatted by portalMoney.
                Text("${portalMoney(payout.count("amount_cents"))} · $displayStatus", fontWeight = FontWeight.Medium)
                PortalHint("单号 ${payout.text("payout_no")}")
                payout.text("notice").takeIf { it.isNotBlank() }?.let { PortalHint(it) }
                if (payout.text("status") == "PROCESSING") {
                    TextButton(enabled = !busy.value, onClick = {
                        runAction {
                            // Posts a status query for this payout's id; runAction reloads the
                            // list afterwards so the new state is shown.
                            vm.actCreatorService("/api/developer/earnings/wechat/payouts/${payout.text("id")}/query", "POST")
                        }
                    }) { }
                    if (payout.text("transferState") == "WAIT_USER_CONFIRM") {
                        Button(
                            enabled = !busy.value && wechatLauncher.available,
                            onClick = {
                                runAction {
                                    val response = vm.actCreatorService("/api/developer/earnings/wechat/payouts/${payout.text("id")}/confirmation", "POST")
                                    requireCurrent(it)
                                    // A missing confirmation object makes error throw, which
                                    // runAction catches and shows as the message.
                                    val launch = response.get("confirmation") ?: error("该单当前无需或尚不能确认收款，请刷新进度")
                                    // Passes appId, mchId and package to the launcher; opening
                                    // WeChat does not mean the money arrived, which only a later
                                    // server query settles.
                                    wechatLauncher.confirm(launch.text("appId"), launch.text("mchId"), launch.text("package"))
                                    requireCurrent(it)
                                    message.value = "已请求打开微信，请在微信完成确认。最终到账以服务器查询结果为准。"
                                }
                            },
                        ) { }
                    }
                }
            }
        }
        if (message.value.isNotBlank()) Text(message.value)
        // Manual reload, disabled while an action runs.
        TextButton(enabled = !busy.value, onClick = { resource.reload?.invoke() }) { }
    }
}

/**
 * Throws the same cancellation type runAction rethrows, so a flow whose account changed ends
 * silently without reload or error text.
 */
private fun requireCurrent(request: AccountRequestGuard.Request) {
    if (!request.isCurrent()) throw CancellationException("登录账号已变化")
}
