/*
 * Renders a post's creation time as secondary-coloured text, followed by its status badge, as two
 * children of the caller's FlowRow.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost

@Suppress("FunctionName")
@OptIn(ExperimentalLayoutApi::class)
internal class PostCreatedAtContent(
    private val post: CommunityPost,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        Text(
            text = toReadableCommunityTime(post.createdAt),
            color = AppPalette.textSecondary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
        // Because it is a separate FlowRow child after the time, the badge can wrap onto the next
        // line when space runs out.
        CommunityStatusBadge(post.status)
    }
}
