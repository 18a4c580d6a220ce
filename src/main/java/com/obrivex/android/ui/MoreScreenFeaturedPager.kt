/*
 * Draws the row under a featured carousel: page dots in the centre and a button at the right that
 * calls onDiscover. The dots read pagerState.currentPage directly, so a page change recomposes
 * them and animates the active dot's width and colour.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.OfficialPickSlot

/**
 * 推荐轮播底部的页码指示点与右侧入口按钮。
 */
@Composable
internal fun MoreScreenFeaturedPager(
    featuredSlots: List<OfficialPickSlot>,
    pagerState: PagerState,
    onDiscover: () -> Unit
) {
    // The dot row and the button each choose their own alignment inside this box. The 28dp minimum
    // matches the button's minimum height, so the centred dots line up with the button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .heightIn(min = 28.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // With zero slots or one slot, no dots are drawn. The box still keeps its 28dp height for
        // the button.
        if (featuredSlots.size > 1) {
            // 页码指示点，仅在多于一张时显示
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .semantics {
                        contentDescription = "推荐轮播"
                        // currentPage starts at zero, so one is added. For example, page index 2
                        // of 5 slots reads "第 3 张，共 5 张".
                        stateDescription = "第 ${pagerState.currentPage + 1} 张，共 ${featuredSlots.size} 张"
                    },
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each slot gets one dot, and index is compared with the current page. When the
                // page changes, the old dot shrinks from 14dp to 5dp while the new one widens,
                // both over 240ms.
                repeat(featuredSlots.size) { index ->
                    // 当前页的指示点拉宽
                    val width by animateDpAsState(
                        targetValue = if (index == pagerState.currentPage) 14.dp else 5.dp,
                        animationSpec = tween(240, easing = AppMotion.easing),
                        label = "featuredPageDotWidth"
                    )
                    val color = animatedSelectionColor(
                        if (index == pagerState.currentPage) conceptOrange else Color(0xFFDED9D2),
                        "featuredPageDotColor"
                    )
                    // The height stays at 5dp, so CircleShape gives a round dot at 5dp width and a
                    // pill at 14dp.
                    Box(
                        modifier = Modifier
                            .size(width = width, height = 5.dp)
                            .background(color, CircleShape)
                    )
                }
            }
        }

        TextButton(
            onClick = onDiscover,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .heightIn(min = 28.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text("查看全部")
        }
    }
}
