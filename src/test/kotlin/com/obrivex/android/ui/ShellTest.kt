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
}
