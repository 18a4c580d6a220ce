package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.formatContentTime
import com.obrivex.android.platform.isSameCommunityUser

/**
 * Author header of a work update: the avatar, the author's nickname,
 * an optional badge and an optional version and time line.
 */
@Composable
private fun UpdateAuthor(summary: CommunityPostSummary, viewerUserId: String, prominent: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CommunityAvatar(summary.author, Modifier.size(if (prominent) 34.dp else 24.dp))
        // Takes the width left over after the avatar, so the nickname has a bound to ellipsize
        // against.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets a long nickname shrink and end in an ellipsis so the
                // badge after it stays visible, while a short nickname keeps its natural width and
                // the badge sits right beside it.
                Text(
                    text = summary.author.nickname,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = if (prominent) 14.sp else 12.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Badge shown when the viewer is the author of the update
                if (viewerUserId.isNotBlank() && isSameCommunityUser(summary.author.id, viewerUserId)) {
                    // Requiring a non-blank viewer id means the badge never shows when no viewer
                    // id is given.
                    Surface(
                        shape = RoundedCornerShape(5.dp),
                        color = AppPalette.controlContainer,
                    ) {
                        Text(
                            text = "작성자",
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = AppFonts.UiFont,
                        )
                    }
                }
            }
            // The compact header shows only the avatar and the nickname row.
            if (prominent) {
                // Blank parts are dropped before joining, so a missing version name gives just the
                // time with no stray " · ", and two blank parts give an empty line.
                Text(
                    text = listOf(summary.sourceVersionName, formatContentTime(summary.createdAt))
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
