/*
 * Shows one community post as an item in a lazy list: wrapping rows of category/tag chips and meta
 * fields, an optional clickable row that leads to the post's app community, then the post content
 * as markdown. Clicks go back to the caller through lambdas. Image taps are reported by writing
 * into a MutableState that the caller owns.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostType

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item block. This
 * function only writes imageViewerStartIndex and never reads it; setting an index is how a tap
 * asks the caller to open images at that position.
 */
@Composable
internal fun LazyItemScope.CommunityPostDetailItem(
    post: CommunityPost,
    postImages: List<String>,
    onCommunityClick: (String, CommunityPostType) -> Unit,
    onCategoryClick: (String) -> Unit,
    onTagClick: (String) -> Unit,
    imageViewerStartIndex: MutableState<Int?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
    ) {
        // FlowRow moves children to a new line when they run past the width, so spacing is set for
        // both axes.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CommunityPostCategories(
                post = post,
                onCategoryClick = onCategoryClick,
                onTagClick = onTagClick,
            )
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CommunityPostMeta(post = post)
        }

        // The row appears only when appId has non-whitespace text, since onCommunityClick is given
        // that id.
        if (post.appId.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppCorners.control)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                    .clickable { onCommunityClick(post.appId, post.postType) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Uses a fixed label when workName is blank. weight(1f) gives the text the
                // remaining width, which keeps the arrow at the right edge.
                Text(
                    text = "${post.workName.ifBlank { "作品社区" }} · ${post.postType.label}",
                    modifier = Modifier.weight(1f),
                    color = AppPalette.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "›",
                    color = AppPalette.textSecondary,
                    fontSize = 20.sp,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        RestrictedMarkdown(
            markdown = post.content,
            postImages = postImages,
            onImageClick = { index -> imageViewerStartIndex.value = index },
            trimLeadingMarkdownMedia = post.formalType !in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE"),
        )

        // Together these two spacers leave 30dp of space below the content.
        Spacer(Modifier.height(14.dp))
        Spacer(Modifier.height(16.dp))
    }
}
