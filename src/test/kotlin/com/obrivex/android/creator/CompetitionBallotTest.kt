/*
 * Signs in one voter and walks from the More tab into 冬季创作赛's 反馈作品 page, then casts one vote. It
 * then writes the voter's other two votes straight into the server's vote map, while the page
 * still shows votes left. The next tap must be refused with 剩余票数不足. The first entry must still
 * hold 1 vote, so the refused tap changed nothing on the server.
 */
package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.waitFor
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A voter's ballot from the app's start (More tab → 比赛活动 → the competition → 反馈作品). Signed in: its own class. */
@RunWith(RobolectricTestRunner::class)
class CompetitionBallotTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun aSecondVoteBeyondTheVotesLeftIsRefusedAndTheVoterIsTold() {
        val id = signInBeforeStart("13900000411")
        compose.startOnTheMoreTab()
        compose.morePage().performScrollToNode(hasText("比赛活动"))
        compose.onNodeWithText("比赛活动").performClick()
        compose.waitFor("冬季创作赛")
        compose.onNodeWithText("冬季创作赛").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("反馈作品")
        compose.onNodeWithText("反馈作品").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("剩余 3 票")
        compose.onAllNodesWithText("投一票").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("我投了 1 票")
        val c1 = server.creator.competitions.getValue("c1")
        // single() holds because exactly one vote went to one entry; the key is the entry that was
        // voted for.
        val first = c1.votes.getValue(id).keys.single()
        // Meanwhile the voter gives the other two votes on another device: the page still shows them left.
        c1.votes.getValue(id)[c1.entries.first { it != first }] = 2
        compose.onAllNodesWithText("投一票").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("剩余票数不足")
        // Still 1, not 2: the refused vote was not recorded against the first entry.
        assertEquals(1, c1.votes.getValue(id)[first])
    }
}
