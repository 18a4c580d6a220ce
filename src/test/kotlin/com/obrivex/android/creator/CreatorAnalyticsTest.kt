package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.ui.portalNumber
import com.obrivex.android.ui.portalShift
import com.obrivex.android.ui.portalToday
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio's data centre from the app's start: the period's totals, its range and the trend. */
@RunWith(RobolectricTestRunner::class)
class CreatorAnalyticsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /** Scrolls the page to [text] once it shows (the page reads its range from the server again). */
    private fun scrollTo(text: String) {
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "「$text」 did not show in 60 s" }
            compose.until(60_000) { true }
            Thread.sleep(100)
        }
    }

    @Test
    fun theSummaryCountsTheAuthorsWorksAndTheRangeMovesBack() {
        // The author of the stand-in's works; what they hold counts on the day asked.
        val me = signInBeforeStart("13800000000")
        val mine = TestServer.server.works.works.values.filter { it.authorId == me }
        // Downloads, which the pages on the way (the More tab's works) don't show.
        mine.forEach { it.downloads = 0 }
        mine.first().downloads = 4321
        compose.openStudioSection(CreatorStudioSection.Analytics)
        compose.waitFor("4,321", 60_000)
        val today = portalToday()
        // The last 30 days up to today.
        scrollTo("${portalShift(today, -29)} 至 $today · UTC · 含今日未结束数据")
        scrollTo("数据趋势")
        scrollTo(today)
        scrollTo("上一段")
        compose.onNodeWithText("上一段").performSemanticsAction(SemanticsActions.OnClick)
        // The 30 days before, read again from the server.
        scrollTo("${portalShift(today, -59)} 至 ${portalShift(today, -30)} · UTC")
    }

    @Test
    fun theControlsCardNarrowsToAShorterRangeAndOneWork() {
        val me = signInBeforeStart("13800000000")
        val mine = TestServer.server.works.works.values.filter { it.authorId == me }.sortedBy { it.id }
        mine.forEach { it.downloads = 5 }
        mine.first().downloads = 4321
        compose.openStudioSection(CreatorStudioSection.Analytics)
        compose.waitFor(portalNumber(4321L + 5L * (mine.size - 1)), 60_000)
        val today = portalToday()
        // The range select offers the day counts; 7 days are read again from the server.
        compose.onNodeWithText("近 30 天").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("近 7 天").performClick()
        scrollTo("${portalShift(today, -6)} 至 $today · UTC · 含今日未结束数据")
        // The work select lists the author's works; one work's counts replace the total.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("全部作品"))
        compose.onNodeWithText("全部作品").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(mine.first().name).performClick()
        compose.waitFor("4,321", 60_000)
        compose.until { compose.onAllNodesWithText(portalNumber(4321L + 5L * (mine.size - 1))).fetchSemanticsNodes().isEmpty() }
    }
}
