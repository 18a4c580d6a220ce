/*
 * Shows a full-screen dialog where the user reports one target by picking a reason, optionally
 * adding detail, and submitting. ContentReportDialog derives the form state and hands it to
 * ContentReportDialogContent: the reasons for the target's type, the selection and detail text
 * kept per requestKey, the detail limit, the detail error and whether submitting is allowed.
 * ContentReportDialogContent then draws either the receipt screen or the form. The reason rows and
 * the detail field write into two MutableState holders owned by ContentReportDialog, and each
 * write recomposes the dialog so the derived values are computed again. Submit builds a
 * ContentReportRequest and passes it to onSubmit, and the caller reports progress back through
 * busy, error and receipt.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.canSubmitContentReport
import com.obrivex.android.platform.contentReportDetailError
import com.obrivex.android.platform.contentReportReasonsFor
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.ContentReportReason
import com.obrivex.android.platform.ContentReportReceipt
import com.obrivex.android.platform.ContentReportRequest
import com.obrivex.android.platform.ContentReportTarget

/**
 * A composable function object that holds values already derived by ContentReportDialog and
 * renders them when invoked. Only selectedCode and detail are mutable, and the reason rows and the
 * detail field write to them.
 */
internal class ContentReportDialogContent(
    private val receipt: ContentReportReceipt?,
    private val target: ContentReportTarget,
    private val onDismiss: () -> Unit,
    private val busy: Boolean,
    private val reasons: List<ContentReportReason>,
    private val selectedReason: ContentReportReason?,
    private val selectedCode: MutableState<String>,
    private val detail: MutableState<String>,
    private val detailError: String?,
    private val detailLimit: Int,
    private val error: String?,
    private val onSubmit: (ContentReportRequest) -> Unit,
    private val requestKey: String,
    private val prefix: String,
    private val canSubmit: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A non-null receipt replaces the whole form with the result screen, whose done button
        // calls onDismiss.
        if (receipt != null) {
            ContentReportResult(
                target = target,
                receipt = receipt,
                onDone = onDismiss
            )
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                ContentReportHeader(
                    target = target,
                    busy = busy,
                    onDismiss = onDismiss
                )
                HorizontalDivider()
                // weight(1f) gives the list only the height left over, so the error banner and the
                // button row stay pinned below it while the list scrolls.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(
                        horizontal = 20.dp,
                        vertical = 16.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item(key = "target") {
                        ContentReportTargetItem(target = target)
                    }
                    for (reason in reasons) {
                        // LazyColumn keys must be unique, so reason codes must differ from each
                        // other and from the fixed keys "target", "detail", "ip_notice" and
                        // "privacy".
                        item(key = reason.code) {
                            ContentReportReasonItem(
                                reason = reason,
                                selectedReason = selectedReason,
                                busy = busy,
                                selectedCode = selectedCode
                            )
                        }
                    }
                    item(key = "detail") {
                        ContentReportDetailItem(
                            busy = busy,
                            detailError = detailError,
                            detail = detail,
                            detailLimit = detailLimit,
                            selectedReason = selectedReason
                        )
                    }
                    // The IP notice item exists only while the IP_INFRINGEMENT reason is selected.
                    if (selectedReason == ContentReportReason.IP_INFRINGEMENT) {
                        item(key = "ip_notice") {
                            IpNoticeText()
                        }
                    }
                    item(key = "privacy") {
                        PrivacyNoticeText()
                    }
                }
                // A null or blank error shows no banner at all.
                val alertMessage = error?.takeIf(String::isNotBlank)
                if (alertMessage != null) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .semantics(mergeDescendants = false) {
                                // An assertive live region makes screen readers announce the error
                                // as soon as the banner appears.
                                liveRegion = LiveRegionMode.Assertive
                            },
                        shape = AppCorners.card,
                        color = AppPalette.dangerSoft,
                        contentColor = AppPalette.danger,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border = BorderStroke(
                            width = 1.dp,
                            color = AppPalette.danger.copy(alpha = 0.12f)
                        )
                    ) {
                        ErrorText(alertMessage)
                    }
                }
                HorizontalDivider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = onDismiss,
                        enabled = !busy,
                        shape = AppCorners.control
                    ) {
                        DismissButtonText()
                    }
                    Spacer(Modifier.width(8.dp))
                    // With no reason selected the click returns without calling onSubmit. For
                    // example, prefix "P" and detail "  hi " send "P\nhi", detail alone sends
                    // "hi", and an empty prefix with blank detail sends null.
                    Button(
                        onClick = {
                            val reason = selectedReason ?: return@Button
                            onSubmit(
                                ContentReportRequest(
                                    requestKey = requestKey,
                                    targetType = target.type,
                                    targetId = target.id,
                                    reason = reason,
                                    // Prefix and trimmed user detail, one per line; null when both are empty
                                    detail = listOf(
                                        prefix.ifEmpty { null },
                                        detail.value
                                            .trim()
                                            .ifEmpty { null }
                                    )
                                        .filterNotNull()
                                        .joinToString("\n")
                                        .ifEmpty { null }
                                )
                            )
                        },
                        enabled = canSubmit,
                        shape = AppCorners.control
                    ) {
                        // While busy, the button shows a spinner in place of its label.
                        SubmitButtonContent(busy = busy)
                    }
                }
            }
        }
    }
}

/**
 * The report form over the shell for one target: a reason that fits the target's type, a detail
 * (required for some reasons) after the target's own prefix, then the server's receipt.
 */
@Composable
internal fun ContentReportDialog(
    target: ContentReportTarget,
    requestKey: String,
    busy: Boolean,
    error: String?,
    receipt: ContentReportReceipt?,
    onDismiss: () -> Unit,
    onSubmit: (ContentReportRequest) -> Unit,
) {
    // The reason list is rebuilt only when the target's type changes.
    val reasons = remember(target.type) { contentReportReasonsFor(target.type) }
    // Keying on requestKey resets the selection and the detail text to empty when a new report
    // starts. Otherwise they survive recomposition.
    val selectedCode = remember(requestKey) { mutableStateOf("") }
    val detail = remember(requestKey) { mutableStateOf("") }
    // The reason is looked up by code, so a code that is not in the current reasons, including the
    // initial empty string, gives null.
    val selectedReason = reasons.firstOrNull { it.code == selectedCode.value }
    val prefix = target.detailPrefix?.trim().orEmpty()
    // The prefix and its line break count against the 1000 characters the request allows.
    val detailLimit = 1000 - if (prefix.isEmpty()) 0 else prefix.length + 1
    // There is no detail error while no reason is chosen.
    val detailError = selectedReason?.let { contentReportDetailError(it, detail.value) }
    // busy blocks submitting whatever canSubmitContentReport returns.
    val canSubmit = !busy && canSubmitContentReport(target.type, selectedReason, detail.value)
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            // The arguments are positional, so they must follow the constructor's parameter order
            // exactly.
            ContentReportDialogContent(
                receipt, target, onDismiss, busy, reasons, selectedReason, selectedCode, detail, detailError,
                detailLimit, error, onSubmit, requestKey, prefix, canSubmit,
            ).invoke()
        }
    }
}

@Composable
private fun ContentReportResult(target: ContentReportTarget, receipt: ContentReportReceipt, onDone: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title depends on receipt.duplicate, which marks a target the user has already
        // reported.
        Text(if (receipt.duplicate) "你已举报过该${target.type.displayName}" else "举报已提交", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A blank server message falls back to a fixed default text.
        Text(receipt.message.ifBlank { "我们会尽快核实处理" }, color = AppPalette.textSecondary, fontSize = 14.sp)
        Text("举报编号 ${receipt.id}", color = AppPalette.textSecondary, fontSize = 12.sp)
        Button(onClick = onDone, shape = AppCorners.control) { Text("完成") }
    }
}

@Composable
private fun ContentReportHeader(target: ContentReportTarget, busy: Boolean, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("举报${target.type.displayName}", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The close button is disabled while busy, matching the dialog's dismiss handling.
        IconButton(onClick = onDismiss, enabled = !busy) { Icon(Icons.Outlined.Close, contentDescription = "关闭") }
    }
}

@Composable
private fun ContentReportTargetItem(target: ContentReportTarget) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = AppCorners.card, color = AppPalette.surfaceMuted) {
        Column(Modifier.padding(12.dp)) {
            Text(target.displayTitle, fontWeight = FontWeight.Bold, maxLines = 2)
            // The context line is drawn only when contextDescription is non-null and not blank.
            target.contextDescription?.takeIf(String::isNotBlank)?.let {
                Text(it, color = AppPalette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
private fun ContentReportReasonItem(
    reason: ContentReportReason,
    selectedReason: ContentReportReason?,
    busy: Boolean,
    selectedCode: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = reason == selectedReason, enabled = !busy, role = Role.RadioButton) { selectedCode.value = reason.code },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so that the row alone handles clicks and the radio button only shows the
        // state.
        RadioButton(selected = reason == selectedReason, onClick = null, enabled = !busy)
        Text(reason.displayName, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun ContentReportDetailItem(
    busy: Boolean,
    detailError: String?,
    detail: MutableState<String>,
    detailLimit: Int,
    selectedReason: ContentReportReason?,
) {
    OutlinedTextField(
        value = detail.value,
        onValueChange = { detail.value = it.take(detailLimit) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text(if (selectedReason?.detailRequired == true) "补充说明（必填）" else "补充说明（选填）") },
        // The required-detail message waits until something is typed; the length one shows at once.
        isError = detailError != null && detail.value.isNotEmpty(),
        supportingText = { Text(detailError?.takeIf { detail.value.isNotEmpty() } ?: "${detail.value.length}/$detailLimit") },
        minLines = 3,
        maxLines = 6,
    )
}

@Composable
private fun IpNoticeText() {
    Text(
        "知识产权侵权举报请在补充说明中写明权利人、被侵权作品及侵权位置，必要时平台会联系你提供权属证明。",
        color = AppPalette.textSecondary,
        fontSize = 12.sp,
    )
}

@Composable
private fun PrivacyNoticeText() {
    Text("举报信息仅用于平台审核，被举报方不会看到你的身份。", color = AppPalette.textSecondary, fontSize = 12.sp)
}

@Composable
private fun ErrorText(message: String) {
    Text(message, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), fontSize = 13.sp)
}

@Composable
private fun DismissButtonText() {
    Text("取消")
}

@Composable
private fun SubmitButtonContent(busy: Boolean) {
    if (busy) {
        // The spinner uses onPrimary so it stays visible on the button's primary-coloured
        // background.
        CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
    } else {
        Text("提交举报")
    }
}
