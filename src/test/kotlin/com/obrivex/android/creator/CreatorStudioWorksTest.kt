package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.obrivex.android.startApp

/** The studio's works from the app's start (More tab → 创作者中心 → the works section). */
@RunWith(RobolectricTestRunner::class)
class CreatorStudioWorksTest {
    private companion object {
        /** What a card of the list shows under a published web work's name. */
        const val CARD = "已发布 · 网页应用"
    }

    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun theSignedInAuthorManagesTheWorksTheServerLists() {
        // The author of the stand-in's works.
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        // The list's cards: a tap opens the work managed.
        compose.waitFor(CARD, 60_000)
        compose.onAllNodesWithText(CARD).onFirst().performClick()
        compose.waitFor("返回列表", 60_000)
        // The managed card holds the portal row, so its 返回列表 may lie under the bottom bar.
        compose.onNodeWithText("返回列表").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(CARD, 60_000)
    }

    @Test
    fun theListPagesTenWorksAtATimeSearchesAndShowsTheReviewRecords() {
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        compose.waitFor(CARD, 60_000)
        // The stand-in's author has thirty works.
        scrollTo("1 / 3")
        compose.onNodeWithText("下一页").performSemanticsAction(SemanticsActions.OnClick)
        scrollTo("作品 11")
        // The search keeps the names holding it (作品 3 and 作品 30), on one page.
        compose.onNode(hasSetTextAction()).performTextInput("作品 3")
        compose.until(60_000) { compose.onAllNodesWithText(CARD).fetchSemanticsNodes().size == 2 }
        scrollTo("审核记录")
        compose.onNodeWithText("审核记录").performSemanticsAction(SemanticsActions.OnClick)
        // The review records of the same works, the tabs in the status segments' place.
        scrollTo("版本 1.0.0 · 审核已通过")
        compose.onAllNodes(hasText("作品")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(CARD, 60_000)
    }

    @Test
    fun theManagedWorksPortalRowOffersItsAddressAndPreviewAndThePreviewOpensTheWork() {
        signInBeforeStart("13800000000")
        compose.openStudioSection(CreatorStudioSection.Works)
        compose.waitFor(CARD, 60_000)
        compose.onAllNodesWithText(CARD).onFirst().performClick()
        // The manage list's row is published with a site-relative run address: copy, preview, edit and play all offered.
        compose.waitFor("预览作品", 60_000)
        compose.onNodeWithText("复制地址").assertIsEnabled()
        compose.onNodeWithText("开放编辑").assertIsEnabled()
        compose.onNodeWithText("进入游戏").assertIsEnabled()
        // The managed card's metrics: the manage row's counts, gold and dirt from the work's vote state, none a dash.
        compose.until(60_000) { compose.onAllNodes(hasContentDescription("点金 ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.until(60_000) { compose.onAllNodes(hasContentDescription("点金 —")).fetchSemanticsNodes().isEmpty() }
        listOf("浏览", "下载", "收藏", "评论").forEach { label ->
            compose.onNode(hasContentDescription("$label ", substring = true)).assertExists()
            compose.onNode(hasContentDescription("$label —")).assertDoesNotExist()
        }
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand from here.
        compose.mainClock.autoAdvance = false
        // The managed card is tall, so its preview may lie under the bottom bar.
        compose.onNodeWithText("预览作品").performSemanticsAction(SemanticsActions.OnClick)
        // The studio gives way to the work.
        compose.until(30_000) { compose.onAllNodesWithText("返回列表").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aWorkOpensOnItsPageWhereThePickerSwitchesWorksAndTheVersionHistoryShowsWhatTheServerAllows() {
        signInBeforeStart("13800000000")
        val activity = compose.startApp()
        compose.tab("更多").performClick()
        compose.waitFor("作品 1")
        compose.morePage().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        compose.waitFor("工作台")
        scrollTo(CreatorStudioSection.Works.label)
        compose.onNodeWithText(CreatorStudioSection.Works.label).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(CARD, 60_000)
        compose.onNode(hasSetTextAction()).performTextInput("作品 30")
        compose.until(60_000) { compose.onAllNodesWithText(CARD).fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithText(CARD).onFirst().performClick()
        // The work's page: the picker of the author's works over the work's card.
        compose.waitFor("更新哪个作品？", 60_000)
        compose.onNodeWithContentDescription("选择作品").performClick()
        compose.waitFor("选择要更新的作品")
        compose.onAllNodesWithText("作品 29").onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.until(60_000) { compose.onAllNodesWithText("作品 30").fetchSemanticsNodes().isEmpty() }
        // 版本历史 reads the work's releases, which PlatformApi leaves to the website.
        scrollTo("版本历史")
        compose.onNodeWithText("版本历史").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("版本与审核记录请前往网页版创作者中心查看", 60_000)
        // Back leaves the work's page for the list, then the works section for the overview.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor(CARD, 60_000)
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor(CreatorStudioSection.Earnings.label, 60_000)
    }
}
