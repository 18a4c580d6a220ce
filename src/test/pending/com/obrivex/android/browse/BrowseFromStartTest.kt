package com.obrivex.android.browse

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodes
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import java.time.Instant
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Browsing from the app's start against the stand-in (pending: needs AppViewModel and the full
 * MainScaffold). One test per job: ranking, discover, search (with an empty result).
 */
@RunWith(RobolectricTestRunner::class)
class BrowseFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun startAndAccept() {
        TestServer.server
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("同意")
        compose.onNodeWithText("同意").performClick()
        waitFor("我的")
    }

    @Test
    fun rankingTabShowsTheHotShelf() {
        val top = TestServer.server.browse.ranking("TRENDING", 7, 1, Instant.now()).first()["name"].toString().trim('"')
        startAndAccept()
        compose.onAllNodesWithText("排行榜").onFirst().performClick()
        waitFor(top)
        compose.onNodeWithText("No.1").assertExists()
    }

    @Test
    fun discoverTabShowsTheOfficialPicks() {
        startAndAccept()
        compose.onAllNodesWithText("发现").onFirst().performClick()
        waitFor("首推")
        waitFor("作品 1")
    }

    @Test
    fun searchFindsAWorkAndAnUnknownWordFindsNothing() {
        startAndAccept()
        compose.onAllNodesWithContentDescription("搜索").onFirst().performClick()
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        field.performTextInput("作品 12")
        field.performImeAction()
        waitFor("作品 12")
        field.performTextInput("没有这样的作品")
        field.performImeAction()
        waitFor("没有找到结果")
    }
}
