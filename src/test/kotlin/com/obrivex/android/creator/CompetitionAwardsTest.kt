/*
 * Three Robolectric UI tests on competitions. Each puts a Competition into the shared server's
 * creator.competitions map and removes it in finally, so the other tests in the process don't see
 * it. The fake Android key store is installed before each test, and Coil's singleton loader is
 * reset after each. The first test seeds votes and expects the 一等奖 row for 作品 4. The second
 * reaches a competition that ended two days ago through the last scrollable list and opens its
 * rules sheet. The third checks that back from a competition's page, and from 获奖名单, returns to the
 * list.
 */
package com.obrivex.android.creator

import com.obrivex.android.until
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.obrivex.android.TestServer
import com.obrivex.android.startApp
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Competition awards from the app's start (More tab → 比赛活动 → 获奖名单). One app start per class: the runtime outlives a test. */
@RunWith(RobolectricTestRunner::class)
class CompetitionAwardsTest {
    /**
     * createEmptyComposeRule launches no activity; startOnTheMoreTab and startApp start the app
     * inside each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /**
     * SingletonImageLoader.reset clears Coil's process-wide image loader after every test.
     */
    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    @Test
    fun theActivitiesPageListsTheAwardOfAnEndedCompetition() {
        // Ended yesterday: the prize goes to the entry with the most votes.
        val autumn = stubs.server.Competition("c-autumn", "秋季创作赛", "秋季赛", listOf("3", "4"), endsIn = -86_400)
        // votes maps voter to (entry to count): voter-a gives 2 votes to "4" and voter-b gives 1
        // to "3". "4" leads 2 to 1, so the first prize is expected beside 作品 4.
        autumn.votes["voter-a"] = java.util.concurrent.ConcurrentHashMap(mapOf("4" to 2))
        autumn.votes["voter-b"] = java.util.concurrent.ConcurrentHashMap(mapOf("3" to 1))
        server.creator.competitions[autumn.id] = autumn
        try {
            compose.startOnTheMoreTab()
            compose.morePage().performScrollToNode(hasText("比赛活动"))
            compose.onNodeWithText("比赛活动").performClick()
            compose.waitFor("获奖名单")
            compose.onNodeWithText("获奖名单").performClick()
            compose.waitFor("秋季创作赛")
            // The edition picker's row names the published edition under its label.
            compose.waitFor("公示期次", 30_000)
            compose.onNodeWithText("秋季创作赛").performClick()
            // One node must be clickable and carry both texts, so the prize and the work have to
            // share the same row.
            compose.waitUntil(15_000) { compose.onAllNodes(hasClickAction() and hasText("一等奖") and hasText("作品 4")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            server.creator.competitions.remove(autumn.id)
        }
    }

    @Test
    fun anEndedCompetitionOpensFromThePastCompetitionsAndItsEntriesShowTheRulesSheet() {
        // -2 * 86_400 puts the end two days back.
        val spring = stubs.server.Competition("c-spring", "春季创作赛", "春季赛", listOf("3"), endsIn = -2 * 86_400)
        server.creator.competitions[spring.id] = spring
        try {
            compose.startOnTheMoreTab()
            compose.morePage().performScrollToNode(hasText("比赛活动"))
            compose.onNodeWithText("比赛活动").performClick()
            // Below the open competitions, under the ended divider.
            compose.until(60_000) { runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("春季创作赛")) }.isSuccess }
            compose.onNodeWithText("春季创作赛").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("参赛标签：春季赛", 60_000)
            // Its entries page opens the rules sheet from the tag toggle.
            compose.onNodeWithText("反馈作品").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("当", 60_000)
            compose.onNodeWithText("当").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitFor("提交时须满足当时版本的时间、标签及参赛要求", 60_000)
        } finally {
            server.creator.competitions.remove(spring.id)
        }
    }

    @Test
    fun backFromTheAwardsOpenedOnTheListReturnsToTheList() {
        val summer = stubs.server.Competition("c-summer", "夏季创作赛", "夏季赛", listOf("3"))
        server.creator.competitions[summer.id] = summer
        // listShown is true while any 活动与比赛 node exists; the waits use it to tell whether the list
        // is on top.
        fun listShown() = compose.onAllNodesWithText("活动与比赛").fetchSemanticsNodes().isNotEmpty()
        try {
            val activity = compose.startApp()
            compose.tab("更多").performClick()
            compose.waitFor("作品 1")
            compose.morePage().performScrollToNode(hasText("比赛活动"))
            compose.onNodeWithText("比赛活动").performClick()
            compose.waitFor("夏季创作赛", 60_000)
            // A competition's page, back to the list, then the list's 获奖名单.
            compose.onNodeWithText("夏季创作赛").performSemanticsAction(SemanticsActions.OnClick)
            compose.until(60_000) { !listShown() }
            // Back goes through the activity's OnBackPressedDispatcher, the path that handles the
            // system back.
            activity.onBackPressedDispatcher.onBackPressed()
            compose.until(60_000) { listShown() }
            compose.onNodeWithText("获奖名单").performClick()
            // 获奖名单 must also leave the list before back is pressed, so the last wait proves a
            // return and not a list that never went away.
            compose.until(60_000) { !listShown() }
            activity.onBackPressedDispatcher.onBackPressed()
            compose.until(60_000) { listShown() }
        } finally {
            server.creator.competitions.remove(summer.id)
        }
    }
}
