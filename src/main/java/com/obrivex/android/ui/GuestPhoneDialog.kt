/*
 * Shows a modal flow that links the signed-in guest account to a phone number by SMS code, then
 * binds the number or switches to an account that already owns it. GuestPhoneDialog keeps the flow
 * state and the network actions. It packs them into a GuestPhoneDialogState snapshot and a
 * GuestPhoneDialogActions bundle for GuestPhoneDialogWindow. GuestPhoneDialogCard reads only that
 * snapshot and chooses its title, body and primary button from the operation state the server
 * returns. Every network step goes through runAction, which allows one request at a time and drops
 * results once the guest account that opened the dialog is no longer current.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.PlatformAuthInfo
import com.obrivex.android.runtime.AppRuntime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all mutable flow state in remembered composition state, so it lasts only while the dialog
 * stays in composition. The steps run in this order: send code, verify, then confirm or cancel,
 * with query and restart as recovery paths. onLogin receives a session only when the server
 * returns one, and onClose runs only while no request is in flight.
 */
@Composable
fun GuestPhoneDialog(
    model: AppViewModel,
    onClose: () -> Unit,
    onLogin: (PlatformAuthInfo) -> Unit,
) {
    // With no runtime the composable emits nothing, so the caller sees an empty dialog slot and
    // none of the actions exist.
    val runtime = model.runtime ?: return
    val scope = rememberCoroutineScope()
    // The user id and account version are read once, at first composition, so current() compares
    // later account state against the account that opened the dialog.
    val currentUserId = remember { runtime.authStore.currentAuth()?.userId }
    val accountVersion = remember { runtime.authStore.accountVersion }
    // Keyed on Unit, the event is posted once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { runtime.api.postClientEvent("member_gate_shown", null) }
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val smsSentState = remember { mutableStateOf(false) }
    var smsSent by smsSentState
    // Set by verify and passed to the bind, switch, cancel and query calls. An empty token means
    // no operation is known yet.
    val operationState = remember { mutableStateOf("") }
    var operationToken by operationState
    val outcomeState = remember { mutableStateOf<PlatformApi.GuestPhoneOutcome?>(null) }
    var outcome by outcomeState
    val acknowledgedState = remember { mutableStateOf(false) }
    var acknowledged by acknowledgedState
    val uncertainState = remember { mutableStateOf(false) }
    var uncertain by uncertainState
    var busy by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>("") }
    var error by errorState
    val developmentCodeState = remember { mutableStateOf<String?>("") }
    var developmentCode by developmentCodeState
    // The countdown lives in the shared login form state, so a cooldown started elsewhere in the
    // app also disables sending here.
    val loginForm = model.login.collectAsState().value
    val state = GuestPhoneDialogState(phone = phone, code = code, smsSent = smsSent, countdown = loginForm.countdown, busy = busy, outcomeState = outcome?.state, acknowledged = acknowledged, uncertain = uncertain, error = error.orEmpty(), developmentCode = developmentCode.orEmpty())
    // Results only apply while the same guest account that opened the dialog is still signed in.
    val owner = currentUserId.orEmpty()
    fun current(): Boolean = current(runtime, owner, accountVersion)
    // Back presses, outside taps and both close buttons all route here, so the dialog cannot be
    // dismissed while a request is running.
    fun closeIfNotBusy() {
        if (!busy) onClose()
    }
    // busy is set synchronously, before the coroutine starts, so a second tap in the same frame
    // returns at once. current() is checked before the action runs and again before an error is
    // shown. Cancellation is rethrown, so leaving composition and cancelling the scope is never
    // reported as an error. finally always clears busy, even when the account has changed.
    fun runAction(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        scope.launch {
            try {
                if (current()) action()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (current()) {
                    error = exception.message ?: "操作未完成，请查询状态"
                }
            } finally {
                busy = false
            }
        }
    }
    // These guards repeat the card's canSendSms checks, because the action can be invoked without
    // the button.
    val sendCode: () -> Unit = {
        if (!busy && model.login.value.countdown <= 0 && current() && Regex("^1[3-9]\\d{9}$").matches(phone)) {
            // The countdown starts before the request, so a failed send still waits out the
            // cooldown.
            model.startCountdown()
            GuestPhoneDialogAction4(model, phoneState, runtime, owner, accountVersion, developmentCodeState, smsSentState, codeState, operationState, outcomeState, scope, errorState)()
        }
    }
    // Phone and code are captured at tap time. A pending operation is reused; a new one's token is
    // stored even if the outcome is then discarded because the account changed.
    val verify: () -> Unit = {
        val requestPhone = phone
        val requestCode = code
        runAction {
            verifyGuestPhoneLogin(runtime, requestPhone, requestCode, operationState, owner, accountVersion, onLogin, outcomeState, uncertainState, acknowledgedState, errorState)
        }
    }
    val confirm: () -> Unit = {
        // A switch is sent only after acknowledgement, and any other state makes no call.
        val knownOutcome = outcome
        if (!busy && current() && knownOutcome?.state == "READY_TO_BIND") {
            runAction {
                coroutineScope { GuestPhoneDialogAction7(runtime, uncertainState, operationState, outcomeState, acknowledgedState, onLogin, owner, accountVersion, codeState, this, errorState)() }
            }
        } else if (!busy && current() && knownOutcome?.state == "SWITCH_REQUIRED" && acknowledged) {
            runAction {
                coroutineScope { GuestPhoneDialogAction9(runtime, operationState, onLogin, owner, accountVersion, outcomeState, uncertainState, acknowledgedState, codeState, this, errorState)() }
            }
        }
    }
    // The outcome is cleared, so the card returns to the entry form with the number kept; the code
    // and acknowledgement are cleared and the next verify starts a new operation.
    val cancelOperation: () -> Unit = {
        runAction {
            if (outcome != null) {
                cancelGuestPhone(runtime, operationState, owner, accountVersion, outcomeState, codeState, acknowledgedState)
            }
        }
    }
    val query: () -> Unit = {
        runAction {
            // Re-reads the operation by its token. A blank token means nothing was verified, so no
            // request is made.
            if (operationToken.isNotBlank()) {
                acceptGuestPhoneStatus(runtime, operationState, onLogin, owner, accountVersion, outcomeState, uncertainState, acknowledgedState, errorState)
            }
        }
    }
    // Runs without runAction because it makes no request. It resets everything except the phone,
    // and the null outcome returns the card to the entry form with the number still filled in.
    val restart: () -> Unit = {
        if (!busy && current() && outcome?.state in listOf("EXPIRED", "CANCELLED", "PENDING")) {
            outcome = null; operationToken = ""; code = ""; acknowledged = false; uncertain = false; smsSent = false; developmentCode = ""; error = ""
        }
    }
    // onPhoneChange keeps only digits, up to 11. For example, "138-0013-80009" becomes
    // "13800138000". Any phone edit discards the code, token, development code and sent flag,
    // because those belong to the previous number.
    GuestPhoneDialogWindow(state, GuestPhoneDialogActions(
        onClose = ::closeIfNotBusy,
        onPhoneChange = { if (!busy) { phone = it.filter(Char::isDigit).take(11); code = ""; operationToken = ""; developmentCode = ""; smsSent = false; error = "" } },
        onCodeChange = { if (!busy) code = it.filter(Char::isDigit).take(6) },
        onRequestSms = sendCode,
        onVerify = verify,
        onAcknowledgedChange = { acknowledged = it },
        onConfirm = confirm,
        onCancelOperation = cancelOperation,
        onQuery = query,
        onRestart = restart,
    ))
}

/**
 * Draws the card in a full-window dialog with the platform default width turned off, so the card's
 * own padding and constraints set its size.
 */
@Composable
fun GuestPhoneDialogWindow(state: GuestPhoneDialogState, actions: GuestPhoneDialogActions) {
    // The host's density is carried into the dialog window.
    val dialogDensity = LocalDensity.current
    // Dismissal goes through actions.onClose, so it follows the same busy rule as the buttons.
    Dialog(onDismissRequest = actions.onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CompositionLocalProvider(LocalDensity provides dialogDensity) {
            // maxHeight is measured after system bar and side padding. The card is capped 4dp
            // below it and scrolls inside, so tall content never runs past the screen.
            BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                GuestPhoneDialogCard(state, actions, Modifier.fillMaxWidth().heightIn(max = maxHeight - 4.dp))
            }
        }
    }
}

/**
 * Every visible choice depends on outcomeState. Null shows the phone and code entry form,
 * READY_TO_BIND and SWITCH_REQUIRED show a confirmation, and EXPIRED, CANCELLED or PENDING show a
 * notice with a restart button. Unknown states fall through to the generic title and show no body.
 */
@Composable
fun GuestPhoneDialogCard(state: GuestPhoneDialogState, actions: GuestPhoneDialogActions, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = AppCorners.card, color = AppPalette.surface, shadowElevation = 16.dp) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 18.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(actions.onClose, Modifier.size(48.dp), enabled = !state.busy) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭")
                }
            }
            Text(
                text = when (state.outcomeState) {
                    "SWITCH_REQUIRED" -> "确认切换到已有账号"
                    "READY_TO_BIND" -> "确认绑定手机号"
                    else -> "登录 / 注册"
                },
                modifier = Modifier.fillMaxWidth(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = AppPalette.textPrimary,
                lineHeight = 28.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = when (state.outcomeState) {
                    "SWITCH_REQUIRED" -> "请确认账号切换及进度保留方式"
                    "READY_TO_BIND" -> "手机号已验证，确认后保留当前游客进度"
                    else -> "验证手机号，解锁互动与账号功能"
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 22.dp),
                color = AppPalette.textSecondary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            )
            if (state.outcomeState in listOf("READY_TO_BIND", "SWITCH_REQUIRED")) {
                // Only an exact 11-digit value is masked. For example, "13800138000" becomes "138
                // **** 8000", and any other value is shown as is.
                val maskedPhone = state.phone.replace(Regex("^(\\d{3})\\d{4}(\\d{4})$"), "$1 **** $2")
                Text(
                    text = maskedPhone,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    color = AppPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            if (state.outcomeState == null) {
                PhoneUpgradeLabel("手机号")
                PhoneUpgradeField(
                    state.phone,
                    actions.onPhoneChange,
                    "请输入手机号",
                    "手机号",
                    Icons.Outlined.PhoneAndroid,
                    KeyboardType.Phone,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(14.dp))
                PhoneUpgradeLabel("短信验证码")
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    GuestPhoneDialogBoxContent(state, actions)
                }
                if (state.smsSent) Text("短信已发送，请填写 6 位验证码", Modifier.padding(top = 8.dp), color = AppPalette.textSecondary, fontSize = 12.sp)
                // The line appears only when the send response carried a development code, and it
                // is cleared on restart or phone edit.
                if (state.developmentCode.isNotEmpty()) {
                    Text("本地测试验证码：${state.developmentCode}", Modifier.padding(top = 8.dp), fontSize = 12.sp)
                }
            } else if (state.outcomeState == "READY_TO_BIND") {
                Text("手机号验证通过", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("确认后保留当前游客的 zentro 号、实名资料与游戏进度。", Modifier.padding(top = 8.dp), color = AppPalette.textSecondary, fontSize = 14.sp, lineHeight = 21.sp)
            } else if (state.outcomeState == "SWITCH_REQUIRED") {
                Text("该手机号已有账号", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("切换后使用已有账号。当前游客的实名资料、进度和存档不会合并或转移。", Modifier.padding(top = 8.dp), color = AppPalette.textSecondary, fontSize = 14.sp, lineHeight = 21.sp)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The box is disabled while busy or uncertain, so the acknowledgement cannot
                    // change during a switch request or while its result is unknown.
                    Checkbox(state.acknowledged, actions.onAcknowledgedChange, enabled = !state.busy && !state.uncertain)
                    Text("我确认切换，了解进度不会转移", fontSize = 13.sp, lineHeight = 19.sp)
                }
            } else if (state.outcomeState in listOf("EXPIRED", "CANCELLED", "PENDING")) {
                Text(
                    when (state.outcomeState) {
                        "EXPIRED" -> "本次手机号验证已过期，尚未绑定或切换账号。"
                        "CANCELLED" -> "本次验证已取消，当前游客账号保持不变。"
                        else -> "本次手机号验证尚未完成，请重新验证。"
                    },
                    color = AppPalette.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
            // Shows errors from runAction and the BOUND or SWITCHED guidance from acceptOutcome.
            // runAction clears it at the start of each action.
            if (state.error.isNotEmpty()) {
                Text(state.error, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp, lineHeight = 19.sp)
            }
            if (state.uncertain) {
                Text("结果尚未确认。关闭不会撤销已完成的操作，请先查询或随后用手机号登录。", Modifier.padding(top = 12.dp), color = AppPalette.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Branch order matters. The entry form always wins, then the uncertain state replaces
            // any confirm or restart button with a query button, then restart, then confirm.
            // Verify needs a valid phone and exactly six code digits.
            if (state.outcomeState == null) {
                GuestPhoneLegalLinks(Modifier.padding(top = 16.dp, bottom = 14.dp))
                PhoneUpgradePrimary("登录 / 注册", state.busy, !state.busy && Regex("^1[3-9]\\d{9}$").matches(state.phone) && state.code.length == 6, actions.onVerify)
            } else if (state.uncertain) {
                Spacer(Modifier.height(16.dp))
                PhoneUpgradePrimary("查询操作结果", state.busy, !state.busy, actions.onQuery)
            } else if (state.outcomeState in listOf("EXPIRED", "CANCELLED", "PENDING")) {
                Spacer(Modifier.height(16.dp))
                PhoneUpgradePrimary("重新验证手机号", state.busy, !state.busy, actions.onRestart)
            } else if (state.outcomeState in listOf("READY_TO_BIND", "SWITCH_REQUIRED")) {
                Spacer(Modifier.height(16.dp))
                // Binding can be confirmed directly. Switching stays disabled until the
                // acknowledgement box is ticked, which matches the acknowledged check in confirm.
                PhoneUpgradePrimary(
                    if (state.outcomeState == "SWITCH_REQUIRED") "确认切换账号" else "绑定并保留进度",
                    state.busy,
                    !state.busy && (state.outcomeState != "SWITCH_REQUIRED" || state.acknowledged),
                    actions.onConfirm,
                )
                TextButton(actions.onCancelOperation, modifier = Modifier.fillMaxWidth(), enabled = !state.busy, shape = AppCorners.control) {
                    Text("取消本次验证")
                }
            }
            // This second close path is shown in every state and is disabled while busy, like the
            // icon button above.
            TextButton(
                actions.onClose,
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !state.busy,
                shape = AppCorners.control,
                colors = ButtonDefaults.textButtonColors(contentColor = AppPalette.textSecondary),
            ) {
                Text("取消")
            }
            HorizontalDivider(color = AppPalette.divider)
            Text(
                "未注册手机号验证后，将保留当前游客的 zentro 号与进度。已注册手机号须确认切换，账号数据不会合并。",
                Modifier.fillMaxWidth().padding(top = 12.dp),
                color = AppPalette.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Sets the shared caption style that appears above each input field.
 */
@Composable
private fun PhoneUpgradeLabel(text: String) {
    Text(text = text, Modifier.padding(bottom = 6.dp), color = AppPalette.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
private fun GuestPhoneLegalLinks(modifier: Modifier = Modifier) {
    // The opener receives "TERMS" or "PRIVACY" as a document key. The annotated string is rebuilt
    // only when the opener changes, so the link lambdas always call the current opener.
    val legal = rememberPublishedDocumentOpener()
    val text = remember(legal) {
        buildAnnotatedString {
            append("查看 ")
            withLink(
                LinkAnnotation.Clickable(
                    "terms",
                    TextLinkStyles(SpanStyle(color = Color(0xFF9C4C00), textDecoration = TextDecoration.Underline)),
                ) { _ -> legal("TERMS") },
            ) { append("《用户协议》") }
            append(" 和 ")
            withLink(
                LinkAnnotation.Clickable(
                    "privacy",
                    TextLinkStyles(SpanStyle(color = Color(0xFF9C4C00), textDecoration = TextDecoration.Underline)),
                ) { _ -> legal("PRIVACY") },
            ) { append("《隐私政策》") }
        }
    }
    Text(
        text = text,
        modifier = modifier,
        color = AppPalette.textSecondary,
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
}

/**
 * A text field with its own frame. The focus state collected from the interaction source switches
 * the border to the accent color. The label is exposed as the content description, because no
 * visible label is drawn inside the field.
 */
@Composable
internal fun PhoneUpgradeField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentDescription = label },
        enabled = enabled,
        singleLine = true,
        interactionSource = source,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(AppPalette.accent),
        textStyle = TextStyle(color = AppPalette.textPrimary, fontSize = 14.sp, lineHeight = 20.sp),
        decorationBox = { inner ->
            Surface(
                shape = AppCorners.control,
                color = AppPalette.surfaceMuted,
                border = BorderStroke(1.dp, if (focused) AppPalette.accent else AppPalette.divider),
            ) {
                Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(icon, contentDescription = null, tint = AppPalette.textSecondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    // The placeholder and the inner text share one start-aligned box. The
                    // placeholder is drawn only while the value is empty, so the two never show
                    // together.
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) Text(placeholder, color = AppPalette.textSecondary, fontSize = 13.sp)
                        inner()
                    }
                }
            }
        },
    )
}

/**
 * The caller decides whether the button is enabled. While busy, a spinner replaces the label, and
 * callers also pass enabled false then, so a spinning button cannot be tapped.
 */
@Composable
private fun PhoneUpgradePrimary(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = AppCorners.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppPalette.accent,
            contentColor = AppPalette.textPrimary,
            disabledContainerColor = AppPalette.divider,
            disabledContentColor = AppPalette.textPrimary.copy(alpha = 0.55f),
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = AppPalette.textPrimary, strokeWidth = 2.dp)
        } else {
            Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

/** Whether the guest account [owner] that opened the dialog, at [ownerVersion], is still the one signed in. */
internal fun current(runtime: AppRuntime, owner: String, ownerVersion: Long): Boolean =
    runtime.authStore.currentAuth()?.userId == owner &&
        runtime.authStore.accountVersion == ownerVersion &&
        runtime.authStore.isGuest()

/** The operation token a status query is sent for. */
internal fun guestPhoneOperation(operation: MutableState<String>): String = operation.value

/**
 * Applies a server outcome only for the original guest account and clears the uncertain flag
 * and the switch acknowledgement. With a session, the flow hands it to onLogin, and a BOUND
 * result first clears guest recovery data. With no session, BOUND or SWITCHED sets a message
 * telling the user to close and log in by phone. Any other state is only stored and selects
 * the card's view.
 */
internal fun acceptGuestPhoneOutcome(
    runtime: AppRuntime,
    onLogin: (PlatformAuthInfo) -> Unit,
    owner: String,
    ownerVersion: Long,
    outcome: MutableState<PlatformApi.GuestPhoneOutcome?>,
    uncertain: MutableState<Boolean>,
    acknowledged: MutableState<Boolean>,
    error: MutableState<String?>,
    status: PlatformApi.GuestPhoneOutcome,
) {
    val result = status
    if (!current(runtime, owner, ownerVersion)) return
    outcome.value = result
    uncertain.value = false
    acknowledged.value = false
    if (result.session != null) {
        if (result.state == "BOUND") runtime.authStore.clearGuestRecovery()
        onLogin(result.session)
    } else if (result.state == "BOUND" || result.state == "SWITCHED") {
        error.value = if (result.state == "BOUND") {
            "手机号已绑定，请关闭后使用该手机号登录；原游客账号和游戏进度已保留。"
        } else {
            "账号切换已完成，请关闭后使用该手机号登录；原游客进度仍独立保留，不会合并。"
        }
    }
}
