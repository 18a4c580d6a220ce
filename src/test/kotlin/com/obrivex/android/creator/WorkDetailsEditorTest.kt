package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.startApp
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.MainActivity
import com.obrivex.android.TestServer
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A work's details editor from the app's start (More tab → 创作者中心 → the Works section → 管理 →
 * 编辑作品资料). The introduction is edited in the rich editor, which sends it as HTML. A refused draft
 * is kept by 备份并查看 (backupAndViewLatest) and brought back from 导入前草稿's 恢复 (restoreBackup).
 */
@RunWith(RobolectricTestRunner::class)
class WorkDetailsEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @OptIn(coil3.annotation.DelicateCoilApi::class)
    @After
    fun tearDown() = coil3.SingletonImageLoader.reset()

    private fun openSection(section: CreatorStudioSection) {
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(section.label))
        // The overview's rows run under the bottom bar: the section is opened by its click action.
        compose.onNodeWithText(section.label).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun anAuthorEditsAWorksIntroductionAndAnEmptyOneIsRefused() {
        val me = signInBeforeStart("13912370042")
        server.works.works["w-details-1"] = stubs.server.Work("w-details-1", "计步器", "tool", me, "2026-01-01T00:00:00Z")
        compose.startApp()
        compose.tab("更多").performClick()
        compose.waitFor("作品 1")
        compose.morePage().performScrollToNode(hasText("创作者中心"))
        compose.onNodeWithText("创作者中心").performClick()
        compose.waitFor("工作台")
        openSection(CreatorStudioSection.Works)
        compose.waitFor("计步器")
        // The list's card of the (published web) work opens it managed.
        compose.onNodeWithText("已发布 · 网页应用").performClick()
        // The managed card (the works page's card) draws once the manage list has answered; it may lie under the bottom bar.
        compose.waitFor("编辑作品资料", 60_000)
        compose.onNodeWithText("编辑作品资料").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        // The editor reads the work's documents; the introduction is the one open first.
        compose.waitFor("图片与视频")
        val intro = { server.creator.details.getValue("w-details-1").getValue("description") }

        // Publishing an empty introduction: the server refuses it and keeps the old one.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onNodeWithText("提交修改").performClick()
        // The refusal shows as the editor's issue guide; its reason sits behind the help icon.
        compose.waitFor("资料处理未完成")
        compose.onNodeWithContentDescription("问题原因：查看说明").performClick()
        compose.waitFor("作品介绍不能为空")
        compose.onNodeWithText("知道了").performClick()
        assertEquals("计步器", intro().content)

        // Keeping the refused (empty) draft as a backup and viewing the latest: the server's introduction is back.
        compose.onNodeWithText("备份并查看").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("已同步最新资料和审核状态", 30_000)
        compose.onNode(hasSetTextAction() and hasText("计步器")).assertExists()
        // The tools (the bar's icon after the title) → 导入前草稿 → 恢复 brings the empty draft back.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("编辑作品资料"))).onLast().performClick()
        compose.waitFor("导入前草稿")
        compose.onNodeWithText("导入前草稿").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor("草稿 1", 30_000)
        compose.onNodeWithText("恢复").performClick()
        // The restore closes the list and puts the kept draft back in the editor.
        compose.waitFor("备份已恢复到本地", 30_000)
        compose.onNode(hasSetTextAction() and hasText("计步器")).assertDoesNotExist()

        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("每天走一万步")
        compose.onNodeWithText("提交修改").performClick()
        compose.waitUntil(30_000) { intro().status == "PENDING_REVIEW" }
        assertEquals("<p>每天走一万步</p>", intro().content)
        assertEquals("PENDING_REVIEW", intro().status)
    }
}
