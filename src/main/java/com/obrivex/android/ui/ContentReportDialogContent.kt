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
 * Dialog body as a composable function object. It reads the shared MutableState holders for the
 * selected code and detail text, and reports submission and dismissal through callbacks.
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
) : @Composable Function0<Unit> {
    @Composable
    override fun invoke() {
        // Once a receipt exists, the form is replaced entirely by the result view, and its done
        // action dismisses the dialog.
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
                // Weight 1 makes the list take only the height left over, so the error banner and
                // button row stay pinned below it.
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
                        // Lazy item keys must be unique within the list, or Compose throws. Reason
                        // codes must therefore differ from each other and from "target", "detail",
                        // "ip_notice" and "privacy".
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
                    // The IP notice appears only while the IP infringement reason is selected.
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
                                // An assertive live region makes accessibility services announce
                                // the error as soon as it appears.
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
                // Navigation bar padding keeps the buttons above the system navigation bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Dismiss is disabled while busy, so the dialog cannot be closed during a
                    // submission.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !busy,
                        shape = AppCorners.control
                    ) {
                        DismissButtonText()
                    }
                    Spacer(Modifier.width(8.dp))
                    // With no reason selected, the click returns without calling onSubmit, even if
                    // canSubmit is true. The detail sent is the prefix and the trimmed text joined
                    // by a newline. For example, prefix "P" and text " hi " give "P\nhi". Text
                    // made only of whitespace is dropped before joining.
                    Button(
                        onClick = {
                            val reason = selectedReason ?: return@Button
                            onSubmit(
                                ContentReportRequest(
                                    clientRequestId = requestKey,
                                    contentType = target.type,
                                    contentId = target.id,
                                    reason = reason,
                                    // Prefix and trimmed user detail, one per line; null when both are empty
                                    detail = listOf(
                                        prefix,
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
                        SubmitButtonContent(busy = busy)
                    }
                }
            }
        }
    }
}
