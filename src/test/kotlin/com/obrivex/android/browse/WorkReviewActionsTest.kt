package com.obrivex.android.browse

import android.widget.TextView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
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
import org.robolectric.shadows.ShadowToast

/**
 * From the app's start, the review cards of a work's 评价 section act on the stand-in's work comments: my
 * own review is deleted from its card, and an edit the platform refuses says why; a review's replies open
 * and take a reply, and a review is reported, as is a reply.
 */
// Effects resume on the main thread, as on a device (see WorkReviewFromStartTest). One account signs in
// for every case: the app keeps one runtime per process.
@RunWith(RobolectricTestRunner::class)
class WorkReviewActionsTest : WorkPageWaits {
    @get:Rule
    override val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val server = TestServer.server

    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    /**
     * Taps the nearest [label] action below the text [anchor] (the card's action row under its review);
     * with [under], below the first [anchor] row under the text [under].
     */
    private fun tapBelow(anchor: String, label: String, matcher: SemanticsMatcher = hasText(label), under: String? = null) = waitUntil {
        runCatching {
            val first = compose.onAllNodesWithText(under ?: anchor).onFirst().fetchSemanticsNode().positionInRoot.y
            val top = if (under == null) first
            else compose.onAllNodesWithText(anchor).fetchSemanticsNodes().map { it.positionInRoot.y }.filter { it > first }.min()
            val actions = compose.onAllNodes(hasClickAction() and matcher)
            val below = actions.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y > top }.minBy { it.value.positionInRoot.y }
            actions[below.index].tap()
        }.isSuccess
    }

    /** From the start, the signed-in user opens work 22's 评价 section. */
    private fun openReviews() {
        compose.mainClock.autoAdvance = false
        compose.startApp()
        waitFor("作品 22")
        compose.onAllNodesWithText("作品 22").onFirst().tap()
        waitFor("作品详情")
        scrollTo("section-tabs:22")
        waitUntil { compose.onAllNodes(hasClickAction() and hasText("评价")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasText("评价")).onLast().tap()
    }

    /** Types [text] into the open dialog's field once it shows. */
    private fun typeInDialog(text: String) = waitUntil {
        runCatching { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement(text) }.isSuccess
    }

    private fun account(phone: String) = server.auth.accountForPhone(phone)

    @Test
    fun myReviewIsDeletedFromItsCard() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000743")
        val review = server.works.addComment(null, "22", account("13800000743").id, "我写过的评价将被删除", "", emptyList())
        openReviews()
        waitFor("我写过的评价将被删除")
        tapBelow("我写过的评价将被删除", "删除")
        waitUntil { review.status == "DELETED" }
        waitUntil { compose.onAllNodesWithText("我写过的评价将被删除").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aRefusedEditOfMyReviewSaysWhy() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000743")
        val review = server.works.addComment(null, "22", account("13800000743").id, "我写过的评价想要修改", "", emptyList())
        openReviews()
        waitFor("我写过的评价想要修改")
        tapBelow("我写过的评价想要修改", "修改")
        waitFor("修改评价")
        typeInDialog("改过之后的评价内容")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("保存修改")).onLast().tap() }.isSuccess }
        // The platform keeps reviews as work comments, which can't be edited once sent; the user is told so.
        waitUntil { latestToast() == "已提交评论不可直接编辑" }
        waitFor("保存修改")
        check(review.content == "我写过的评价想要修改")
    }

    @Test
    fun aReviewsRepliesOpenTakeAReplyAndItIsReported() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000743")
        val author = server.works.works.getValue("22").authorId
        val review = server.works.addComment(null, "22", author, "作者给自己写的评价", "", emptyList())
        server.works.addComment(null, "22", author, "评价下面已有的回复", review.id, emptyList())
        openReviews()
        waitFor("作者给自己写的评价")
        tapBelow("作者给自己写的评价", "展开", hasText("展开", substring = true))
        waitUntil { compose.onAllNodesWithText("评价下面已有的回复").fetchSemanticsNodes().size > 1 }
        tapBelow("作者给自己写的评价", "回复")
        typeInDialog("我对这条评价的回复")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("发送")).onLast().tap() }.isSuccess }
        waitUntil { server.works.comments.values.any { it.parentId == review.id && it.content == "我对这条评价的回复" } }
        waitFor("我对这条评价的回复")
        tapBelow("作者给自己写的评价", "举报")
        typeInDialog("与作品无关的广告")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("提交举报")).onLast().tap() }.isSuccess }
        val me = account("13800000743").id
        waitUntil { server.misc.reports["$me:COMMENT:${review.id}"]?.get("detail") == "与作品无关的广告" }
        waitUntil { compose.onAllNodesWithText("提交举报").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aReportedReplyIsTheReplyReported() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000743")
        val author = server.works.works.getValue("22").authorId
        val review = server.works.addComment(null, "22", author, "下面有条回复要举报的评价", "", emptyList())
        val reply = server.works.addComment(null, "22", author, "评价下面要举报的回复", review.id, emptyList())
        openReviews()
        waitFor("下面有条回复要举报的评价")
        tapBelow("下面有条回复要举报的评价", "展开", hasText("展开", substring = true))
        waitUntil { compose.onAllNodesWithText("评价下面要举报的回复").fetchSemanticsNodes().size > 1 }
        // The stand-in lists the reply with the reviews too (newer, so above): its 举报 is the one under the reply's row below the review.
        tapBelow("评价下面要举报的回复", "举报", under = "下面有条回复要举报的评价")
        typeInDialog("回复里的广告")
        waitUntil { runCatching { compose.onAllNodes(hasClickAction() and hasText("提交举报")).onLast().tap() }.isSuccess }
        val me = account("13800000743").id
        waitUntil { server.misc.reports["$me:COMMENT:${reply.id}"]?.get("detail") == "回复里的广告" }
    }

    @Test
    fun aReplyBehindTheHundredNewestCommentsOpensUnderItsReview() {
        FakeAndroidKeyStore.install()
        signInBeforeStart("13800000743")
        val author = server.works.works.getValue("22").authorId
        // The review is the work's newest comment, its reply older than the hundred newest.
        val comments = listOf(
            stubs.server.Comment("90000001", "22", author, "回复在一百条之后的评价", "", emptyList()),
            stubs.server.Comment("4999", "22", author, "一百条之前的回复", "90000001", emptyList()),
        ) + (1..100).map { server.works.addComment(null, "22", author, "另一条评价下的回复 $it", "4998", emptyList()) }
        comments.take(2).forEach { server.works.comments[it.id] = it }
        try {
            openReviews()
            waitFor("回复在一百条之后的评价")
            tapBelow("回复在一百条之后的评价", "展开", hasText("展开", substring = true))
            waitFor("一百条之前的回复")
        } finally {
            comments.forEach { server.works.comments.remove(it.id) }
        }
    }
}
