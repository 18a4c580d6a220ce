package com.obrivex.android.browse

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.ui.HomeCommentPanelHost
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Home comment panel (HomeCommentPanelHost, as the full shell hosts it) over the view model's
 * comments of a work from the stand-in: a reply opens under its comment, and the panel's
 * author-only tab keeps the thread the work's author answered.
 */
@RunWith(RobolectricTestRunner::class)
class HomeCommentPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Comment times tick every 30 s while shown, so the test clock runs by hand.
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun thePanelListsAWorksCommentsAndTheAuthorsThreads() {
        val server = TestServer.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = signedInViewModel(activity, compose, "13800000722")
        val me = server.auth.accounts.values.single { it.phone == "13800000722" }
        val work = server.works.works.getValue("21")
        val answered = server.works.addComment(null, "21", me.id, "面板里有回复的评论", "", emptyList())
        server.works.addComment(null, "21", work.authorId, "面板里作者的回复", answered.id, emptyList())
        server.works.addComment(null, "21", me.id, "面板里没有回复的评论", "", emptyList())
        val listing = runBlocking { vm.runtime!!.api.fetchListingBySlug("21") }
        compose.mainClock.autoAdvance = false
        vm.loadBullets("21")
        activity.setContent { HomeCommentPanelHost(listing, vm, true, me.id, {}, {}, false, false, {}) }
        waitUntil { count("面板里有回复的评论") == 1 && count("面板里没有回复的评论") == 1 }
        compose.onNodeWithText("展开1条回复").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { count("面板里作者的回复") == 1 }
        compose.onNodeWithText("只看作者").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { count("面板里没有回复的评论") == 0 }
        waitUntil { count("面板里作者的回复") == 1 }
    }
}
