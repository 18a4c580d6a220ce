/*
 * Publishes a post as one account, signs in as another, and reports the post through the card's ⋯
 * menu and the report form. It then checks the stored report's reason and that 完成 closes the
 * confirmation. Reports are looked up by a key joining the reporter's id, POST and the post id.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reporting another author's post from its menu in the Community feed: the shell's report form sends it. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostReportTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun anotherAuthorsPostIsReportedFromItsMenu() {
        // The post's author is a different account from the one signed in below, so the menu is
        // expected to offer report.
        val other = server.auth.accountForPhone("13912380000").id
        val post = server.community.save(null, other, buildJsonObject {
            put("title", JsonPrimitive("刷屏的帖子"))
            put("contentHtml", JsonPrimitive("<p>快来看快来看快来看</p>"))
        }, draft = false)!!
        val me = signInBeforeStart("13912380001")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("刷屏的帖子")
        compose.onNodeWithText("⋯").performClick()
        compose.waitFor("举报帖子")
        compose.onNodeWithText("举报帖子").performClick()
        // The sheet closes and the shell's report form opens on the post.
        compose.waitFor("提交举报")
        compose.onNodeWithText("色情低俗").performScrollTo().performClick()
        compose.onNodeWithText("提交举报").performClick()
        compose.waitFor("举报已提交")
        // Choosing 色情低俗 must be stored as the reason PORNOGRAPHY_VULGAR; getValue throws if no
        // report exists under this key.
        assertEquals("PORNOGRAPHY_VULGAR", server.misc.reports.getValue("$me:POST:${post.id}")["reason"])
        compose.onNodeWithText("完成").performClick()
        // Exactly one report must exist, so the submission was not recorded twice, and the 举报已提交
        // screen must be gone after 完成.
        compose.until { server.misc.reports.size == 1 && compose.onAllNodes(hasText("举报已提交")).fetchSemanticsNodes().isEmpty() }
    }
}
