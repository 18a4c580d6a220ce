package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector

import com.obrivex.android.core.JsonValue

/**
 * 作品/审核列表末尾的条目：无结果提示、分页器，以及在作品页与审核页之间切换的入口。
 */
internal class PortalWorksResultsItem(
    private val result: PortalResource,
    private val reviews: PortalResource,
    private val list: List<JsonValue>,
    private val pages: Int,
    private val actualPage: Int,
    private val page: MutableIntState,
    private val tab: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Draws, in order, the empty-result hint, the pager and the tab row.
     */
    @Composable
    override fun invoke(
        `$this$item`: LazyItemScope,
    ) {
        // The hint shows only once the active resource has data, so a still-loading list with no
        // rows stays blank.
        val current = if (tab.value == "works") result else reviews
        if (current.data != null && list.isEmpty()) {
            PortalHint(
                "\u6682\u65e0\u7b26\u5408\u6761\u4ef6\u7684\u8bb0\u5f55",
            )
        }
        // With zero or one page the pager is omitted entirely.
        if (pages > 1) {
            // The callback is rebuilt only on first composition or when a different page
            // state object arrives. Otherwise the remembered one is reused, so the pager sees a
            // stable lambda.
            val onPage = remember(page) { { newPage: Int -> page.intValue = newPage } }
            PortalPager(
                actualPage,
                pages,
                onPage,
            )
        }
        // Any tab value other than "works" takes the else branch.
        if (tab.value == "works") {
            val history: ImageVector = Icons.Default.History
            // The callback is re-created only when the tab state object changes, not when its
            // value changes.
            val onOpenReviews = remember(tab) { { tab.value = "reviews" } }
            CreatorRow(
                "\u5ba1\u6838\u8bb0\u5f55",
                null,
                history,
                onOpenReviews,
            )
        } else {
            PortalHint(
                "\u4f5c\u54c1\u8d44\u6599\u53ef\u5728\u4f5c\u54c1\u7ba1\u7406\u4e2d\u76f4\u63a5\u7f16\u8f91\uff1b\u4e0a\u4f20\u65b0\u7248\u672c\u8bf7\u5728\u7535\u8111\u7aef\u5b8c\u6210\u3002",
            )
        }
    }
}
