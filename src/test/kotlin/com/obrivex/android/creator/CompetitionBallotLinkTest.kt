package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.waitFor
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A competition's article and its ballot page from the app's start (More tab → 比赛活动 → the
 * competition → 投票通道). Signed in as another voter than CompetitionBallotTest: its own class.
 */
@RunWith(RobolectricTestRunner::class)
class CompetitionBallotLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun theCompetitionsArticleLeadsToTheBallotPageWhereTheVoterCreatesTheBallotLink() {
        val id = signInBeforeStart("13900000412")
        compose.startOnTheMoreTab()
        compose.morePage().performScrollToNode(hasText("比赛活动"))
        compose.onNodeWithText("比赛活动").performClick()
        compose.waitFor("冬季创作赛")
        compose.onNodeWithText("冬季创作赛").performSemanticsAction(SemanticsActions.OnClick)
        // The competition's article: its brief with the prizes and the awards link.
        compose.waitFor("查看获奖名单", 60_000)
        compose.waitFor("一等奖 × 1")
        compose.onNodeWithText("投票通道").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("剩余 3 票 · 已投 0 票", 60_000)
        compose.onNodeWithText("创建投票链接").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("投票链接已创建", 60_000)
        assertTrue(id in server.creator.ballotLinks.getValue("c1"))
    }
}
