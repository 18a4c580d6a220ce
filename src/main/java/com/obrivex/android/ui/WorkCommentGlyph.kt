package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Glyphs of a work comment row (written from WorkInlineCommentRow's calls). */
internal enum class WorkCommentGlyphKind { More }

@Composable
internal fun WorkCommentGlyph(kind: WorkCommentGlyphKind, contentDescription: String?) {
    when (kind) {
        WorkCommentGlyphKind.More -> Icon(
            Icons.Filled.MoreHoriz,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = WorkCommentColors.metadata,
        )
    }
}

/** The "作者" label beside a comment by the work's author, inside its caller's tag surface. */
@Composable
internal fun AuthorBadge() {
    Text(
        "作者",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = AppPalette.onControlContainer,
        fontSize = 11.sp,
    )
}
