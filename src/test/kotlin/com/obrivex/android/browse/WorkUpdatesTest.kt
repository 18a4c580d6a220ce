package com.obrivex.android.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A work's page shows its update timeline: the update posted on the work's board, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class WorkUpdatesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aWorkPageShowsTheUpdatePostedOnItsBoard() {
        val server = TestServer.server
        val author = server.works.works.getValue("1").authorId
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("新增第二章"))
            put("contentHtml", JsonPrimitive("<p>第二章上线</p>"))
            put("appId", JsonPrimitive("1"))
            put("postType", JsonPrimitive("UPDATE"))
        }, draft = false)!!
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        compose.startApp()
        compose.onAllNodesWithText("发现").onLast().performClick()
        // Home's pager also holds its next work (作品 13) under Discover, so the wait is for work 1's own card.
        compose.until(30_000) { compose.onAllNodes(hasClickAction() and hasText("作品 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("作品 1")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("作品详情")
        // The section tabs are a row of the page's list: scrolled into view first.
        compose.until(30_000) {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey("section-tabs:1") }.isSuccess }
        }
        compose.onAllNodes(hasClickAction() and hasText("更新")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("新增第二章")
    }

    @Test
    fun anUpdateIsReadInItsDialogAndLiked() {
        val server = TestServer.server
        val author = server.works.works.getValue("1").authorId
        val post = server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("新增第三章"))
            put("contentHtml", JsonPrimitive("<p>第三章上线</p>"))
            put("appId", JsonPrimitive("1"))
            put("postType", JsonPrimitive("UPDATE"))
        }, draft = false)!!
        com.obrivex.android.runtime.FakeAndroidKeyStore.install()
        com.obrivex.android.signInBeforeStart("13800000741")
        val me = server.auth.accounts.values.single { it.phone == "13800000741" }
        compose.mainClock.autoAdvance = false
        compose.startApp()
        compose.onAllNodesWithText("发现").onLast().performClick()
        // Home's pager also holds its next work (作品 13) under Discover, so the wait is for work 1's own card.
        compose.until(30_000) { compose.onAllNodes(hasClickAction() and hasText("作品 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("作品 1")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("作品详情")
        // The section tabs are a row of the page's list: scrolled into view first.
        compose.until(30_000) {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey("section-tabs:1") }.isSuccess }
        }
        compose.onAllNodes(hasClickAction() and hasText("更新")).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("新增第三章")
        compose.onAllNodes(hasClickAction() and hasText("新增第三章", substring = true)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("进入社区查看帖子")
        compose.until(30_000) { compose.onAllNodesWithText("第三章上线", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("点赞帖子", substring = true).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.until(30_000) { me.id in server.community.posts.getValue(post.id).likes }
    }
}
