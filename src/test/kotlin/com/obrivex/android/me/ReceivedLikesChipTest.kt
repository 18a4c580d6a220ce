/*
 * Renders ReceivedLikesContent directly in a bare Robolectric activity and checks that tapping the
 * already-selected chip does not disturb a load that is still running. The loader passed in
 * suspends on a CompletableDeferred gate, so the first load is still pending when the test taps
 * 全部. Opening the gate afterwards lets that same call return its one-like page. The test passes
 * only if the liker's name then appears within 30 s.
 */
package com.obrivex.android.me

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.obrivex.android.TestServer
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.ReceivedLikesPage
import com.obrivex.android.ui.ReceivedLikesContent
import com.obrivex.android.waitFor
import kotlinx.coroutines.CompletableDeferred
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The 获赞 page's category chips: a tap on the chip already selected leaves the running load alone. */
@RunWith(RobolectricTestRunner::class)
class ReceivedLikesChipTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tappingTheSelectedChipWhileThePageLoadsStillShowsThePage() {
        // The value is discarded; reading it only makes sure the shared TestServer object exists
        // before the screen is built.
        TestServer.server
        // Holds the loader open until the test completes it, so the click below lands while the
        // first load is still pending.
        val gate = CompletableDeferred<Unit>()
        val like = ReceivedLike("like-1", "POST", "post-1", "我的帖子", "", "", "", "u-1", "点赞的人", "", "2026-01-01 10:00:00")
        val page = ReceivedLikesPage(ReceivedLikeCounts(1, 0, 1, 0), listOf(like), null, false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // Every load, whatever its two arguments, waits on the gate and then returns the same
            // prepared page.
            ReceivedLikesContent(null, { _, _ -> gate.await(); page }, {}, {}, {}, 0.dp)
        }
        // The chip label shows before the gated load finishes, which is what lets the tap happen
        // mid-load.
        compose.waitFor("帖子点赞")
        compose.onNodeWithText("全部").performClick()
        // Opened only after the tap. Opening it earlier would let the load finish first, and the
        // test would no longer cover a tap during a load.
        gate.complete(Unit)
        compose.waitFor("点赞的人", 30_000)
    }
}
