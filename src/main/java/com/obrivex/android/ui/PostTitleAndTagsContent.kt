/*
 * Lays out a post's title next to its category and tag rail as two children of the caller's
 * FlowRow, with both centred vertically on the row. The category and tag click callbacks are
 * passed unchanged to CommunityPostTagRail.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost

@Suppress("FunctionName")
@OptIn(ExperimentalLayoutApi::class)
internal class PostTitleAndTagsContent(
    private val post: CommunityPost,
    private val onCategoryClick: (String) -> Unit,
    private val onTagClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        Text(
            text = post.title,
            modifier =
                scope.run {
                    // align is a FlowRowScope member, so scope.run brings it into reach, and
                    // centring keeps title and rail level when their heights differ.
                    Modifier.align(Alignment.CenterVertically)
                },
            fontSize = 30.sp,
            lineHeight = 38.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The Box is the child that the row aligns, and it pins the rail to its own top-start
        // corner.
        Box(
            modifier =
                scope.run {
                    Modifier.align(Alignment.CenterVertically)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            CommunityPostTagRail(
                post = post,
                onCategoryClick = onCategoryClick,
                onTagClick = onTagClick,
            )
        }
    }
}
