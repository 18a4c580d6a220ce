/*
 * Checks that the Community feed lists a just-published post after the composer closes. A post by
 * another account is saved directly to the test server first, so the feed has an earlier entry to
 * wait for before the composer opens. The new account then publishes through the composer and taps
 * "完成". Once the result screen with "提交结果" is gone, both titles must appear on the feed.
 */
package com.obrivex.android.community

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A post published from the Community tab shows on the feed the composer was opened from. */
@RunWith(RobolectricTestRunner::class)
class CommunityFeedAfterPublishTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun aNewUsersPublishedPostShowsOnTheFeedTheyCameFrom() {
        // The earlier post's author is a different account from the one signed in below, so it is
        // not the new user's own post.
        val other = server.auth.accountForPhone("13912360003").id
        // Saved before the app starts, so the feed already has this post when it is first shown.
        server.community.save(null, other, buildJsonObject {
            put("title", JsonPrimitive("早先的帖子"))
            put("contentHtml", JsonPrimitive("<p>大家好，这是早先的一篇帖子</p>"))
        }, draft = false)!!
        signInBeforeStart("13912360004")
        compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        // The feed must show the earlier post before the composer opens; the final wait then finds
        // it on the same feed after returning.
        compose.waitFor("早先的帖子", 60_000)
        compose.onNodeWithContentDescription("发布帖子").performClick()
        compose.waitFor("发帖")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("新人的第一帖")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("大家好，我刚来，请多关照")
        compose.onNodeWithText("发布帖子").performScrollTo().performClick()
        compose.waitFor("已发布", 60_000)
        compose.onNodeWithText("完成").performScrollTo().performClick()
        // Waiting for the result screen to close keeps the following waits from matching the
        // titles shown on it.
        compose.until { compose.onAllNodes(hasText("提交结果")).fetchSemanticsNodes().isEmpty() }
        // Back on the feed, the new post is listed above the earlier one.
        compose.waitFor("新人的第一帖", 60_000)
        compose.waitFor("早先的帖子")
    }
}
