/*
 * Publishes a post under an author with a set display name and signs in as another account. It
 * opens the author's profile by tapping the avatar on the feed card, opens the profile's unlabeled
 * top-right menu and reports the user, then checks the stored reason. The report is keyed by the
 * reporter id, USER and the author id.
 */
package com.obrivex.android.community

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post's author reported from their profile page (opened from the post in the feed): its menu's 举报 opens the report form. */
@RunWith(RobolectricTestRunner::class)
class CommunityProfileReportTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun anAuthorIsReportedFromTheirProfile() {
        // apply sets the display name on the account before its id is taken, so the card's avatar
        // can show the name's first character, 爱.
        val author = server.auth.accountForPhone("13912380009").apply { displayName = "爱刷屏的人" }.id
        server.community.save(null, author, buildJsonObject {
            put("title", JsonPrimitive("又是我"))
            put("contentHtml", JsonPrimitive("<p>快来看快来看快来看</p>"))
        }, draft = false)!!
        val me = signInBeforeStart("13912380010")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("又是我")
        // The avatar without a picture shows the nickname's first letter.
        compose.onNodeWithText("爱").performClick()
        compose.waitFor("TA 还没有填写个人简介")
        // The profile's top-right button (an icon without a label) opens its menu.
        val unlabeled = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().withIndex().filter { (_, node) ->
            node.config.getOrNull(SemanticsProperties.Text) == null && node.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
                node.boundsInRoot.width < 300f
        }
        // The index from withIndex refers to this same clickable-node query, so the click lands on
        // the rightmost unlabeled node narrower than 300 px; maxBy throws if the filter found
        // none.
        compose.onAllNodes(hasClickAction())[unlabeled.maxBy { it.value.boundsInRoot.right }.index].performClick()
        compose.waitFor("发私信")
        compose.onNodeWithText("举报").performClick()
        compose.waitFor("提交举报")
        compose.onNodeWithText("色情低俗").performScrollTo().performClick()
        compose.onNodeWithText("提交举报").performClick()
        compose.waitFor("举报已提交")
        // getValue throws if no report was stored under this reporter, USER and author key.
        assertEquals("PORNOGRAPHY_VULGAR", server.misc.reports.getValue("$me:USER:$author")["reason"])
    }
}
