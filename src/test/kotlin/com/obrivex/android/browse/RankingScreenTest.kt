/*
 * Reads the expected first place straight from the test server's ranking, then hosts RankingScreen
 * alone in a bare activity with its other callbacks left empty. The second lambda records every
 * work it is asked to open, so the test can check that clicking the top title hands back that same
 * work. Switching to a second shelf then checks the empty state and its refresh action.
 */
package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AppListing
import com.obrivex.android.ui.RankingScreen
import com.obrivex.android.waitFor
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The ranking tab against the stand-in: the hot shelf, an empty shelf, opening a work. */
@RunWith(RobolectricTestRunner::class)
class RankingScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun hotShelfListsTheTopWorkAndAnEmptyShelfOffersARefresh() {
        // The name's toString keeps its surrounding quotes, so trim('"') strips them to get the
        // text the screen draws.
        val top = TestServer.server.browse.ranking("TRENDING", 7, 1, Instant.now()).first()["name"].toString().trim('"')
        val opened = mutableListOf<AppListing?>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RankingScreen(Modifier, 0.dp, {}, { opened += it }, {})
        }
        compose.waitFor(top)
        compose.onNodeWithText("No.1").assertExists()
        compose.onNodeWithText(top).performClick()
        // single() also fails if the click opened no work or more than one.
        assertEquals(top, opened.single()?.title)

        // This shelf has no works in the test server's data, so the screen falls back to its empty
        // state.
        compose.onNodeWithText("屎里淘金榜").performClick()
        compose.waitFor("这段时间还没有上榜作品")
        compose.onNodeWithText("刷新").assertExists()
    }
}
