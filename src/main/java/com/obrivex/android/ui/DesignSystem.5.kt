package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits several siblings with no container of its own, so the caller must place it inside a
 * vertical layout such as a Column.
 */
@Composable
private fun PublicReportSheetContent(
    selectedReason: String,
    detail: String,
    isSubmitting: Boolean,
    onSelect: (String) -> Unit,
    onDetailChange: (String) -> Unit,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    Text("选择举报原因", color = AppPalette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Exactly one reason is highlighted, matched by value; a blank selectedReason highlights
        // none and keeps submit disabled.
        WingTheme.publicReportReasons.forEach { reason ->
            val selected = selectedReason == reason.value
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = if (selected) AppPalette.accentSoft else AppPalette.surfaceElevated,
                border = BorderStroke(1.dp, if (selected) AppPalette.accent else AppPalette.borderStrong),
                onClick = { onSelect(reason.value) },
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted text column takes the remaining width, so the check icon stays
                    // at the trailing edge.
                    Column(Modifier.weight(1f)) {
                        Text(reason.title, color = AppPalette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text(reason.hint, color = AppPalette.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    if (selected) {
                        Icon(Icons.Default.Done, contentDescription = "已选", tint = AppPalette.accent, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // Starts at three lines and grows to five; longer text scrolls inside the field.
    OutlinedTextField(
        value = detail,
        onValueChange = onDetailChange,
        label = { Text("补充说明") },
        minLines = 3,
        maxLines = 5,
        shape = RoundedCornerShape(20.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AppPalette.accent,
            unfocusedBorderColor = AppPalette.borderStrong,
            focusedContainerColor = AppPalette.surfaceElevated,
            unfocusedContainerColor = AppPalette.surfaceElevated,
            focusedTextColor = AppPalette.textPrimary,
            unfocusedTextColor = AppPalette.textPrimary,
            cursorColor = AppPalette.accent,
            focusedLabelColor = AppPalette.accent,
            unfocusedLabelColor = AppPalette.textMuted,
        ),
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("可补充证据或不当行为描述") },
    )
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        // Cancel is disabled during submission, so the sheet cannot be abandoned halfway through a
        // request.
        OutlinedButton(onClick = onCancel, enabled = !isSubmitting, modifier = Modifier.weight(1f)) { Text("取消") }
        // Submitting needs a chosen reason and no request in flight; the detail text is optional,
        // so an empty detail still allows submission.
        Button(
            onClick = onSubmit,
            enabled = !isSubmitting && selectedReason.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette.danger),
            modifier = Modifier.weight(1f),
        ) {
            // The label switches while submitting so the disabled button still shows progress.
            Text(if (isSubmitting) "提交中..." else "提交举报")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicAuthorMoreSheet(
    authorName: String,
    identityLine: String,
    onDismiss: () -> Unit,
    onMessage: () -> Unit,
    onReport: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        containerColor = Color(0xF2FFFFFF),
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 20.dp),
        ) {
            Row {
                Column(Modifier.weight(1f)) {
                    Text(
                        authorName.ifBlank { "创作者" },
                        color = AppPalette.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 26.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        identityLine,
                        color = AppPalette.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Surface(shape = CircleShape, color = AppPalette.accentSoft.copy(alpha = 0.9f)) {
                    IconButton(onClick = onDismiss) {}
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The sheet's dismiss runs before the follow-up action, so the caller can hide
                // this sheet before opening the message or report step.
                PublicAuthorMenuTile(
                    icon = Icons.Default.ChatBubbleOutline,
                    label = "发私信",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onDismiss()
                        onMessage()
                    },
                )
                PublicAuthorMenuTile(
                    icon = Icons.Default.ErrorOutline,
                    label = "举报",
                    modifier = Modifier.weight(1f),
                    danger = true,
                    onClick = {
                        onDismiss()
                        onReport()
                    },
                )
            }
        }
    }
}
