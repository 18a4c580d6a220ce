/*
 * Draws a rounded, tappable pill that shows a preview of the comment draft and hands all editing
 * to openEditor. It only reads commentDraft and never changes it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CommentDraftInput(
    private val openEditor: () -> Unit,
    private val commentDraft: WorkCommentDraft
) {
    @Composable operator fun invoke(modifier: Modifier) {
        Surface(
            onClick = openEditor,
            modifier = modifier,
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFFF2F4F7)
        ) {
            val draftText = commentDraft.value.text
            // Blank draft text with images attached shows the resume-editing prompt. Blank text
            // without images shows the invitation prompt. Any other text shows the draft itself,
            // so "  " plus one image picks the first prompt.
            val placeholder = if (draftText.isBlank()) {
                if (commentDraft.images.isNotEmpty()) "继续编辑评论" else "来说几句…"
            } else {
                draftText
            }
            // A long draft is cut to one line with an ellipsis, which keeps the pill's height
            // fixed.
            Text(
                text = placeholder,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = AppPalette.textSecondary,
                fontSize = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
