package com.obrivex.android.browse

import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Home page's browse mode: the category feed with nothing to show draws its header, category chips and empty state. */
@RunWith(RobolectricTestRunner::class)
class HomeBrowseModeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // From the app's start with an empty catalogue: 推荐 shows the browse mode, whose 关注 asks a
    // signed-out user to log in; once the works are
    // back, the 工具 chip loads that category's feed, led by its most viewed work (作品 26, while
    // the whole catalogue's is 作品 22).
    @Test
    fun anEmptyRecommendedFeedBrowsesItsCategoriesAndAChipLoadsOne() {
        val works = TestServer.server.works.works
        val saved = LinkedHashMap(works)
        synchronized(works) { works.clear() }
        try {
            compose.startApp()
            compose.until(30_000) { shown("暂无官方精选作品") }
            compose.onNodeWithContentDescription("推荐作品流").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("这里暂时没有可展示的作品", 30_000)
            compose.until(30_000) { shown("首页") && shown("全部") && shown("工具") && shown("重新加载") }
            // Signed out, the browse header's 关注 asks for login and the browse mode stays.
            compose.onAllNodes(hasText("关注") and hasClickAction() and hasAnySibling(hasText("首页"))).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.until(30_000) { latestToast() == "登录后即可查看关注作品" }
            compose.waitFor("这里暂时没有可展示的作品")
            synchronized(works) { works.putAll(saved) }
            // The chip in the browse mode's category row, beside its "all" chip.
            val chip = hasText("工具") and hasClickAction() and hasAnySibling(hasText("全部"))
            compose.onAllNodes(chip).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("作品 26", 60_000)
            compose.until(30_000) { !shown("这里暂时没有可展示的作品") }
        } finally {
            synchronized(works) { works.clear(); works.putAll(saved) }
        }
    }
}
