/*
 * Publishes a post by one account, signs in as another, opens the post's page from the feed and
 * presses its share button, then reads the intent Robolectric recorded as started. That intent
 * must be a chooser around an inner intent. The inner intent's text must be the title, a space,
 * and a link ending in /community/ followed by the post id.
 */
package com.obrivex.android.community

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A post shared from its page: the system's share sheet gets its title and web link. */
@RunWith(RobolectricTestRunner::class)
class CommunityPostShareTest : CommunityHarness() {
    private val server = TestServer.server

    @Test
    fun aPostIsSharedWithItsTitleAndLink() {
        val other = server.auth.accountForPhone("13912380012").id
        val post = server.community.save(null, other, buildJsonObject {
            put("title", JsonPrimitive("值得一看的攻略"))
            put("contentHtml", JsonPrimitive("<p>第四关有隐藏房间</p>"))
        }, draft = false)!!
        signInBeforeStart("13912380013")
        val activity = compose.startApp()
        compose.onNode(isSelectable() and hasText("社区")).performClick()
        compose.waitFor("值得一看的攻略")
        compose.onNodeWithText("值得一看的攻略").performClick()
        // The post's page is open once its share shows in the header.
        compose.until(60_000) { compose.onAllNodes(hasContentDescription("分享帖子")).fetchSemanticsNodes().isNotEmpty() }
        // The share starts an activity and shows nothing in compose, so the result is read from
        // the application's shadow.
        compose.onNodeWithContentDescription("分享帖子").performClick()

        // If no activity was started, this is null and the next line fails.
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the assertion message, so a failure reports the string that was
        // actually shared.
        assertTrue(text, text.startsWith("值得一看的攻略 ") && text.endsWith("/community/${post.id}"))
    }
}
