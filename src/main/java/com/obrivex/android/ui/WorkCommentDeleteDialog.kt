/*
 * Shows a confirmation before a work comment is deleted: only the Delete button calls onConfirm,
 * while Cancel and outside dismissal both call onDismiss.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obrivex.android.R

@Composable
fun WorkCommentDeleteDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Marks this confirmation as ConfirmationKind.Delete for AppConfirmationDialog.
    AppConfirmationDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.work_comment_delete_title)) },
        text = { Text(stringResource(R.string.work_comment_delete_message)) },
        confirmButton = { ConfirmationButton(onConfirm) { Text(stringResource(R.string.action_delete)) } },
        dismissButton = { ConfirmationButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        kind = ConfirmationKind.Delete,
    )
}
