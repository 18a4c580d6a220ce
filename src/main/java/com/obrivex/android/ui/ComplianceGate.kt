/*
 * Compose screens that show an account's real-name and age-protection state, all read from the
 * `StateFlow` exposed by a `ComplianceController`. `ComplianceGate` is a full-screen gate. It
 * chooses its body from the reported identity status: an entry form while unverified, a waiting
 * note while pending, and otherwise only a spinner during a check. Form values and consent flags
 * live in remembered local state. They are sent once through `controller.submit` and then wiped,
 * while `controller.refresh` re-queries the server. `ComplianceHealthStatus` reads the same state
 * as a read-only summary and formats its cent amounts with `moneyLimit`.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.ComplianceAgeRules
import com.obrivex.android.platform.ComplianceIdentityInput
import com.obrivex.android.platform.ComplianceIdentityStatus

/**
 * Defaults to null, so any reader outside a provider gets no controller. As a static local,
 * changing the provided value recomposes the whole provided subtree, not just the readers.
 */
val LocalComplianceController = staticCompositionLocalOf<ComplianceController?> { null }

/**
 * When `onDismiss` is null, the top button logs out and the back handler does nothing. When it is
 * set, both cancel through it instead.
 */
@Composable
fun ComplianceGate(
    controller: ComplianceController,
    onLogout: () -> Unit,
    onDismiss: (() -> Unit)? = null,
) {
    // Every emission from the controller recomposes the gate, so `status`, `checking`,
    // `submitting` and `error` below always reflect the latest snapshot.
    val state by controller.state.collectAsState()
    val status = state.status
    // A null status falls back to default rules, so the age thresholds quoted in the texts still
    // have numbers before the first status arrives.
    val ageRules = status?.ageRules ?: ComplianceAgeRules()
    var realName by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    // Keyed on both agreement version and age-policy revision, so a newly published version or
    // revision resets consent to false and the user must tick it again.
    var agreed by remember(status?.agreementVersion, status?.agePolicyRevision) { mutableStateOf(false) }
    // Keyed only on the policy revision, so a new agreement version alone keeps the guardian
    // section open.
    var guardianRequired by remember(status?.agePolicyRevision) { mutableStateOf(false) }
    var guardianAgreed by remember(status?.agreementVersion, status?.agePolicyRevision) { mutableStateOf(false) }
    // The guardian fields have no key and survive status changes; only the toggle button and a
    // submit clear them.
    var guardianRealName by remember { mutableStateOf("") }
    var guardianIdNumber by remember { mutableStateOf("") }
    // While true, the notice dialog is shown and the screen's back handler is switched off.
    var showIdentityNotice by remember { mutableStateOf(false) }
    val openPublishedDocument = rememberPublishedDocumentOpener()
    // Accepts exactly 18 characters: 17 digits, then a digit or X/x. For example, 17 digits
    // followed by "x" matches, but 17 digits alone or 18 with a letter inside do not. No checksum
    // or date check is made.
    val idPattern = remember { Regex("^[0-9]{17}[0-9Xx]$") }
    val noticeLinkStyles = TextLinkStyles(
        SpanStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            textDecoration = TextDecoration.Underline,
        ),
    )
    // Inputs lock during both a status check and a submit. Dismissing is blocked only while
    // submitting, so the user can still leave during a check.
    val blocked = state.checking || state.submitting
    val dismissEnabled = !state.submitting

    // Disabled while the notice dialog is open, so back reaches the dialog's `onDismissRequest`
    // instead of leaving the gate.
    PlatformBackHandler(enabled = !showIdentityNotice) {
        if (dismissEnabled) onDismiss?.invoke()
    }

    // The dialog's texts interpolate the current age rules, so they stay in step with the server's
    // thresholds.
    if (showIdentityNotice) {
        AlertDialog(
            onDismissRequest = { showIdentityNotice = false },
            title = { Text("实名认证说明") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("信息用途", fontWeight = FontWeight.SemiBold)
                    Text(
                        "你的姓名和身份证号码将通过阿里云云市场实名服务核验，网页与手机端共用账号实名结果。平台根据核验后的年龄，管理未成年人的游戏时段、时长和充值额度。",
                    )
                    Text("监护人协助", fontWeight = FontWeight.SemiBold)
                    Text(
                        "未满${ageRules.guardianConsentBelowAge}周岁须由达到${ageRules.guardianMinimumAge}周岁的监护人协助填写，并同意核验本人及被监护人的实名信息。" +
                            "监护人的姓名、身份证号码及年龄也需通过核验；监护关系由本人声明。",
                    )
                    // Shows an empty version string when no status has arrived yet.
                    Text("说明版本：${status?.agreementVersion ?: ""}", style = MaterialTheme.typography.bodySmall)
                    Text("信息保护", fontWeight = FontWeight.SemiBold)
                    Text("姓名及证件号码通过 HTTPS 发送至已配置的实名服务商。本机不保存姓名和身份证原文，账号实名资料在服务端加密保存。更多个人信息处理规则，请查看《隐私政策》。")
                    // This opener is remembered separately inside the dialog content's own
                    // composition, apart from the screen-level one.
                    val openDocument = rememberPublishedDocumentOpener()
                    TextButton(onClick = { openDocument("PRIVACY") }, shape = AppCorners.control) {
                        Text("查看隐私政策")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showIdentityNotice = false }, shape = AppCorners.control) { Text("知道了") }
            },
        )
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
        ) {
            // The label follows the same null test as the click target, so "logout" is shown
            // exactly when `onLogout` is what runs.
            TextButton(
                onClick = onDismiss ?: onLogout,
                enabled = dismissEnabled,
                modifier = Modifier.align(Alignment.End),
                shape = AppCorners.control,
            ) { Text(if (onDismiss == null) "退出登录" else "取消") }
            Spacer(Modifier.height(20.dp))
            Text("实名认证", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                "网页与 App 共用当前账号的实名结果。如已在网页认证，请先查询状态，无需重复填写。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(28.dp))

            // A null status, and any status other than the two listed, fall to the `else` branch.
            when (status?.identityStatus) {
                ComplianceIdentityStatus.UNVERIFIED -> {
                    // The name is capped at 64 characters; its spaces are only ignored later when
                    // the length check trims.
                    OutlinedTextField(
                        value = realName,
                        onValueChange = { realName = it.take(64) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !blocked,
                        singleLine = true,
                        label = { Text("真实姓名") },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next,
                        ),
                        shape = AppCorners.control,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Each edit strips leading and trailing whitespace and caps the value at 18
                    // characters, the length `idPattern` requires. Inner spaces remain and make
                    // the pattern fail.
                    OutlinedTextField(
                        value = idNumber,
                        onValueChange = { idNumber = it.trim().take(18) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !blocked,
                        singleLine = true,
                        label = { Text("身份证号码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                        shape = AppCorners.control,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Toggling either way also clears the guardian name, number and consent, so
                    // reopening the section always starts empty.
                    TextButton(
                        enabled = !blocked,
                        onClick = {
                            guardianRequired = !guardianRequired
                            guardianRealName = ""
                            guardianIdNumber = ""
                            guardianAgreed = false
                        },
                        contentPadding = PaddingValues(vertical = 10.dp),
                        shape = AppCorners.control,
                    ) {
                        Text(
                            if (guardianRequired) {
                                "取消填写监护人信息"
                            } else {
                                "我未满${ageRules.guardianConsentBelowAge}周岁，填写监护人信息"
                            },
                        )
                    }
                    // The guardian section, and its fields in `canSubmit`, only count while
                    // `guardianRequired` is true.
                    if (guardianRequired) {
                        Surface(
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                            shape = AppCorners.card,
                        ) {
                            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                                Text(
                                    "监护人年满${ageRules.guardianMinimumAge}周岁且能在场协助时可代为填写。实名核验通过后仍需查询状态确认受监护人年龄。",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    lineHeight = 19.sp,
                                )
                                Spacer(Modifier.height(10.dp))
                                OutlinedTextField(
                                    value = guardianRealName,
                                    onValueChange = { guardianRealName = it.take(64) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !blocked,
                                    singleLine = true,
                                    label = { Text("监护人真实姓名") },
                                    keyboardOptions = KeyboardOptions(
                                        autoCorrectEnabled = false,
                                        imeAction = ImeAction.Next,
                                    ),
                                    shape = AppCorners.control,
                                )
                                Spacer(Modifier.height(12.dp))
                                OutlinedTextField(
                                    value = guardianIdNumber,
                                    onValueChange = { guardianIdNumber = it.trim().take(18) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !blocked,
                                    singleLine = true,
                                    label = { Text("监护人身份证号码") },
                                    visualTransformation = PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(
                                        autoCorrectEnabled = false,
                                        keyboardType = KeyboardType.Password,
                                    ),
                                    shape = AppCorners.control,
                                )
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Guardian consent is a separate flag from the user's own
                                    // agreement; both are needed when the section is open.
                                    Checkbox(checked = guardianAgreed, onCheckedChange = { guardianAgreed = it }, enabled = !blocked)
                                    Text("我为本人监护人，且同意核验以上信息", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    // The agreement text carries two clickable spans: one opens the local notice
                    // dialog, and the other opens the published privacy document.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = agreed, onCheckedChange = { agreed = it }, enabled = !blocked)
                        Text(
                            buildAnnotatedString {
                                append("我已阅读并同意")
                                withLink(
                                    LinkAnnotation.Clickable(
                                        tag = "identity-notice",
                                        styles = noticeLinkStyles,
                                    ) { showIdentityNotice = true },
                                ) { append("《实名认证说明》") }
                                append("及")
                                withLink(
                                    LinkAnnotation.Clickable(
                                        tag = "privacy",
                                        styles = noticeLinkStyles,
                                    ) { openPublishedDocument("PRIVACY") },
                                ) { append("《隐私政策》") }
                                append("，授权本次实名核验")
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            lineHeight = 21.sp,
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    // Submission needs: not busy, agreement ticked, a trimmed name of at least 2
                    // characters and a pattern-valid ID. With the guardian section open, it also
                    // needs the guardian's consent, name and ID to pass the same checks. For
                    // example, a name of " A " trims to 1 character and keeps the button disabled.
                    val canSubmit = !blocked &&
                        agreed &&
                        realName.trim().length >= 2 &&
                        idPattern.matches(idNumber) &&
                        (!guardianRequired || (
                            guardianAgreed &&
                                guardianRealName.trim().length >= 2 &&
                                idPattern.matches(guardianIdNumber)
                            ))
                    // Clicking is only possible on the `UNVERIFIED` branch, so `status` is
                    // non-null here.
                    Button(
                        enabled = canSubmit,
                        onClick = {
                            controller.submit(
                                ComplianceIdentityInput(
                                    legalName = realName,
                                    identityNumber = idNumber,
                                    agreementAccepted = agreed,
                                    agreementVersion = status.agreementVersion,
                                    guardianConsent = guardianRequired && guardianAgreed,
                                    guardianName = if (guardianRequired) guardianRealName else null,
                                    guardianIdentityNumber = if (guardianRequired) guardianIdNumber else null,
                                ),
                            )
                            realName = ""
                            idNumber = ""
                            guardianRealName = ""
                            guardianIdNumber = ""
                            agreed = false
                            guardianRequired = false
                            guardianAgreed = false
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = AppCorners.control,
                    ) {
                        // The button stays disabled while submitting because `blocked` is part of
                        // `canSubmit`; the spinner only replaces the label.
                        if (state.submitting) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text("提交实名认证")
                        }
                    }
                }

                // The pending state has no inputs; the refresh button further down is what moves
                // the user on.
                ComplianceIdentityStatus.PENDING -> {
                    Text("实名信息已提交", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    Text("正在核验中，请稍后查询结果。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                else -> {
                    // Covers a null status and any status beyond the two above. It shows a spinner
                    // only during a check and is otherwise empty.
                    if (state.checking) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp)
                    }
                }
            }

            // The error is shown under whichever branch is active, including the form.
            state.error?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, lineHeight = 21.sp)
            }

            // Refresh is offered on any error, while pending, or when no status exists and nothing
            // is running. For example, a null status during a check with no error shows no button
            // until the check ends.
            if (state.error != null || status?.identityStatus == ComplianceIdentityStatus.PENDING || (!blocked && status == null)) {
                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    enabled = !blocked,
                    onClick = controller::refresh,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = AppCorners.control,
                ) {
                    // A null status gets the "query again" label, and any known status gets
                    // "refresh".
                    Text(if (status == null) "重新查询状态" else "刷新状态")
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A read-only summary of the same controller state, with one refresh action. It renders a status
 * line, masked identity fields, play permission, the time quota and charge limits.
 */
@Composable
fun ComplianceHealthStatus(
    controller: ComplianceController,
    modifier: Modifier = Modifier,
) {
    val state by controller.state.collectAsState()
    val status = state.status
    Column(
        modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("实名与健康游戏", style = MaterialTheme.typography.titleMedium)
        // With no status, the text separates "still syncing" from "not yet obtained" and says the
        // latter does not mean the account is unverified.
        if (status == null) {
            Text(if (state.checking) "正在同步账号实名状态…" else "尚未取得服务器核验状态，不代表未实名认证")
        } else {
            val verificationText = if (status.verified) "已实名" else "待核验"
            // A null age reads "age pending verification", independent of the verified flag on the
            // line above.
            val ageText = status.age?.let { "$it 岁" } ?: "年龄待核验"
            val minorText = if (status.minor) "年龄保护范围内" else "年龄保护范围外"
            Text(
                "$verificationText · $ageText · $minorText",
            )
            // Masked name and number appear only when the server supplies them; null values add no
            // line.
            status.realNameMasked?.let { Text(it) }
            status.identityNumberMasked?.let { Text(it) }
            Text(
                if (status.playAllowed) "当前允许游戏" else "当前不可游戏",
            )
            if (status.message.isNotBlank()) Text(status.message)
            // A value of -1 marks an age with no daily quota. Any other value is printed as raw
            // seconds, for example 3600 becomes "3600 秒".
            Text(
                if (status.remainingSeconds == -1L) {
                    "当前年龄不适用每日时长配额，仍需保持健康游戏会话有效"
                } else {
                    "服务器可用时长：${status.remainingSeconds} 秒（实际游戏以会话倒计时为准）"
                },
            )
            // `nextAllowedAt` is printed as received, with no formatting.
            status.nextAllowedAt?.let { Text("下次可进入：$it") }
            Text(
                "单次充值上限：${moneyLimit(status.singleChargeLimitCents)}；" +
                    "月上限：${moneyLimit(status.monthlyChargeLimitCents)}",
            )
            Text("本月已充值：${moneyLimit(status.monthlySpentCents)}")
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Unlike the gate's button, this one is always shown and is disabled only while checking
        // or submitting.
        OutlinedButton(
            onClick = controller::refresh,
            enabled = !state.checking && !state.submitting,
            shape = AppCorners.control,
        ) {
            Text("刷新")
        }
    }
}

/**
 * Null means no limit. Other values split into yuan and cents by integer division and remainder,
 * with the cents padded to two digits: 12345 gives "¥123.45", 5 gives "¥0.05" and 100 gives
 * "¥1.00".
 */
private fun moneyLimit(cents: Long?): String = if (cents == null) {
    "无限额"
} else {
    "¥${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
}
