package com.obrivex.android.ui

import com.obrivex.android.startApp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.net.Uri
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The bottom bar's items (Home's feed also has a selectable "推荐" segment).
    private fun tab(label: String) = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label))

    private fun start(intent: Intent? = null): MainActivity = compose.startApp(intent)

    private fun MainActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun theBottomBarSwitchesTabsAndBackReturnsThenLeaves() {
        val activity = start()
        tab("推荐").assertIsSelected()

        tab("发现").performClick()
        tab("发现").assertIsSelected()
        tab("推荐").assertIsNotSelected()

        tab("我的").performClick()
        tab("我的").assertIsSelected()
        tab("发现").assertIsNotSelected()

        // Back goes through the tabs visited, then the second back on the first tab leaves.
        activity.back()
        tab("发现").assertIsSelected()
        activity.back()
        tab("推荐").assertIsSelected()
        activity.back()
        assertFalse(activity.isFinishing)
        activity.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theSideMenuOpensItsEntries() {
        val activity = start()
        tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("关于我们")
        compose.onNodeWithText("关于我们").performScrollTo().performClick()
        compose.waitFor("产品介绍")
        activity.back()
        compose.until { compose.onAllNodesWithText("产品介绍").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("关于我们")
        compose.onAllNodes(hasText("社区") and !isSelectable()).onLast().performScrollTo().performClick()
        tab("社区").assertIsSelected()
        activity.back()
        tab("更多").assertIsSelected()
    }

    @Test
    fun aWorkLinkOpensThatWorkOnHome() {
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        start(Intent(Intent.ACTION_VIEW, Uri.parse("wovoon://app/work-7")))
        compose.waitFor("作品详情")
        compose.waitFor("作品 7")
        tab("推荐").assertIsSelected()
    }

    @Test
    fun reselectingDiscoverOpensItsCategoriesAndCompletesTheHint() {
        start()
        tab("发现").performClick()
        fun hint() = compose.onAllNodesWithContentDescription("知道了，不再提示").fetchSemanticsNodes()
        fun categories() = compose.onAllNodesWithText("全部分类").fetchSemanticsNodes()
        compose.until(30_000) { hint().isNotEmpty() }
        // A second tap on the tab shown opens its category panel and counts the hint as seen.
        tab("发现").performClick()
        compose.until(30_000) { categories().isNotEmpty() }
        compose.until { hint().isEmpty() }
        tab("发现").assertIsSelected()
        // A third closes the panel again, and the hint stays gone.
        tab("发现").performClick()
        compose.until { categories().isEmpty() }
        assertTrue(hint().isEmpty())
    }

    @Test
    fun theSideMenuOpensItsContactAndFrequentWorksPagesAndTheEmptyListLeadsHome() {
        val activity = start()
        tab("更多").performClick()
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("联系与反馈")
        compose.onNodeWithText("联系与反馈").performScrollTo().performClick()
        // Signed out, the contact page's feedback tab asks for the login, which opens over it.
        compose.waitFor("意见反馈")
        compose.onNodeWithText("意见反馈").performClick()
        compose.waitFor("登录后提交")
        compose.onNodeWithText("登录后提交").performScrollTo().performClick()
        compose.waitFor("手机号登录")
        activity.back()
        compose.until { compose.onAllNodesWithText("手机号登录").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("登录后提交").assertExists()
        activity.back()
        compose.until { compose.onAllNodesWithText("登录后提交").fetchSemanticsNodes().isEmpty() }

        // A played work puts 更多 on the menu's 常玩作品 card, which opens the 常玩 page.
        AppSettings.selectPlayHistoryOwner("u-frequent")
        AppSettings.addHistory("常玩的作品", url = "/play/3/index.html")
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.waitFor("常玩的作品")
        compose.onAllNodes(hasText("更多") and !isSelectable()).onLast().performClick()
        compose.until { compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().isNotEmpty() }
        // Deleting the only work leaves the page's way back to Home.
        compose.onAllNodesWithContentDescription("删除").onFirst().performClick()
        compose.waitFor("去发现")
        compose.onNodeWithText("去发现").performClick()
        compose.until { runCatching { tab("推荐").assertIsSelected() }.isSuccess }
        assertTrue(compose.onAllNodesWithText("去发现").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aWorkFoundInSearchOpensOnHomeAndBackReturnsToTheTabSearchedFrom() {
        val activity = start()
        tab("发现").performClick()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitFor("热门作品", 30_000)
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("作品 12")
        field.performImeAction()
        compose.waitFor("已显示全部结果", 30_000)
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("作品 12").filter(hasSetTextAction().not()).onFirst().performClick()
        compose.waitFor("作品详情", 30_000)
        tab("推荐").assertIsSelected()
        assertTrue(compose.onAllNodesWithText("热门作品").fetchSemanticsNodes().isEmpty())
        activity.back()
        compose.until(30_000) { runCatching { tab("发现").assertIsSelected() }.isSuccess }
    }

    @Test
    fun theAppOpenForegroundAndJourneyReportsFollowThePage() {
        val events = TestServer.server.misc.activityEvents
        // The stand-in lives through the class's tests; this test reads only the reports of its own start.
        events.clear()
        start()
        // Once consent is given the open is reported, with the foreground session and the journey's start.
        compose.until(60_000) { events.any { it.type == "APP_OPEN" && it.page == "HOME" } }
        compose.until(60_000) { events.any { it.type == "OPEN" && it.page == "HOME" } }
        compose.until(60_000) { events.any { it.type == "FG_START" && it.page == "HOME" && it.sequence == 1L } }
        tab("发现").performClick()
        compose.until(60_000) { events.any { it.type == "PAGE" && it.page == "DISCOVER" } }
        compose.until(60_000) { events.any { it.type == "FG_STEP" && it.page == "DISCOVER" && it.sequence == 2L } }
        // One visitor throughout; the foreground and journey sessions are the reports' own.
        assertTrue(events.map { it.visitorId }.toSet().size == 1)
        assertTrue(events.count { it.type == "APP_OPEN" } == 1)
    }

    @Test
    fun swipingAMainPageMovesToTheNeighbouringTab() {
        start()
        tab("更多").performClick()
        compose.until(30_000) { runCatching { tab("更多").assertIsSelected() }.isSuccess }
        // A leftward drag along More's title row (clear of its featured carousel, which takes
        // horizontal drags itself) settles on the next main page.
        val row = compose.onAllNodesWithText("更多").fetchSemanticsNodes().minOf { it.boundsInRoot.center.y }
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.6f, row), Offset(width * 0.05f, row), 400) }
        compose.until(60_000) { runCatching { tab("我的").assertIsSelected() }.isSuccess }
    }
}
