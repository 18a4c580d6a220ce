package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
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
}
