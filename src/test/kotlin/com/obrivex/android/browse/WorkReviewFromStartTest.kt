package com.obrivex.android.browse

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, a review written in a work's 评价 section reaches the stand-in as a work comment
 * and shows in the section's list; its like counts. The author box's follow control follows the work's author.
 */
// Effects resume on the main thread, as on a device (see CommunityPostPinTest): with the rule's default
// dispatcher the view model's answer resumed on the HTTP client's worker and the page never redrew.
@RunWith(RobolectricTestRunner::class)
class WorkReviewFromStartTest : WorkPageWaits {
    @get:Rule
    override val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val server = TestServer.server

    @Test
    fun aReviewSubmittedShowsAndItsLikeCounts() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000741")
        compose.mainClock.autoAdvance = false
        compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().tap()
        waitFor("作品详情")
        scrollTo("section-tabs:22")
        waitUntil { compose.onAllNodes(hasClickAction() and hasText("评价")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("评价")).onLast().tap()
        waitUntil { compose.onAllNodes(hasClickAction() and hasText("写评价")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("写评价")).onFirst().tap()
        waitFor("评价内容")
        compose.onAllNodes(hasSetTextAction() and hasText("评价内容", substring = true)).onLast().performTextReplacement("很好玩的作品，推荐")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("提交")).onLast().tap() }.isSuccess }
        // The stand-in keeps it as a comment on the work, and the section lists it.
        waitUntil { server.works.comments.values.any { it.targetId == "22" && it.content == "很好玩的作品，推荐" } }
        waitFor("很好玩的作品，推荐")
        val review = server.works.comments.values.first { it.targetId == "22" && it.content == "很好玩的作品，推荐" }
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("赞 0")).onFirst().tap() }.isSuccess }
        waitUntil { review.likes.isNotEmpty() }
        waitUntil { compose.onAllNodesWithText("已赞", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theAuthorBoxFollowsTheWorksAuthor() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000742")
        val author = server.works.works.getValue("22").authorId
        compose.mainClock.autoAdvance = false
        compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().tap()
        waitFor("作品详情")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("+关注")).onFirst().tap() }.isSuccess }
        waitUntil { author in server.auth.accountForPhone("13800000742").following }
        waitFor("已关注")
    }
}
