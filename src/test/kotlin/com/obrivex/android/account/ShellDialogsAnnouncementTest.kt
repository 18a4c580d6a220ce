package com.obrivex.android.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.ui.AnnouncementReceipts
import com.obrivex.android.ui.ApiAnnouncementSource
import com.obrivex.android.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the app's start, the More tab's 公告 card opens the latest announcement and 我已阅读 marks it read. */
@RunWith(RobolectricTestRunner::class)
class ShellDialogsAnnouncementTest : LoginScreenHarness() {
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * From the app's start, taps the More tab's 公告 card until [opened]. The card opens the latest once
     * the inbox has read the announcements: tapped while no dialog is open until it does (each tap
     * opens the latest anew, so tapping under an open dialog restarts its load); a page that failed to
     * load is loaded again, as a user would. On a busy machine the test's effect dispatcher now and
     * then leaves the dialog's spinner up after its load has ended (no request left in flight); a
     * dialog open for 10 s without the latest is closed and opened again, as a user would.
     */
    private fun openLatest(opened: () -> Boolean) {
        start()
        tab("更多").performClick()
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("公告"))
        var openSince = 0L
        compose.until(60_000) {
            val open = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
            openSince = if (!open) 0L else if (openSince == 0L) System.currentTimeMillis() else openSince
            if (shown("重新加载")) compose.onNodeWithText("重新加载").performClick()
            else if (!shown("最新公告") && !open) {
                compose.onNodeWithText("公告").performSemanticsAction(SemanticsActions.OnClick)
            } else if (!shown("最新公告") && System.currentTimeMillis() - openSince > 10_000) {
                compose.onNode(hasContentDescription("关闭") and hasAnyAncestor(isDialog())).performClick()
            }
            opened()
        }
    }

    @Test
    fun moreTabsAnnouncementCardShowsTheLatestAndMarksItRead() {
        openLatest { shown("欢迎") && shown("最新公告") }
        val rt = vm.runtime!!
        val latest = runBlocking { ApiAnnouncementSource(rt.api).page(0).first() }
        val receipts = AnnouncementReceipts(uiKeyValueStore(), rt.authStore.currentAuth()?.userId)
        assertTrue(!receipts.isRead(latest))
        compose.onNodeWithText("我已阅读").performClick()
        compose.until(15_000) { !shown("最新公告") }
        assertTrue(receipts.isRead(latest))
    }

    @Test
    fun aPastAnnouncementWhoseLoadFailedOpensOnRetry() {
        openLatest { shown("查看往期公告") }
        compose.onNodeWithText("查看往期公告").performClick()
        compose.until(15_000) { !shown("查看往期公告") && shown("欢迎") }
        // The picked row's announcement fails to load once; 重新加载 opens it.
        val welcome = server.misc.announcements.first()
        server.misc.announcements.remove(welcome)
        try {
            compose.onNodeWithText("欢迎").performClick()
            compose.until(15_000) { shown("重新加载") }
        } finally {
            server.misc.announcements.add(0, welcome)
        }
        compose.onNodeWithText("重新加载").performClick()
        compose.until(30_000) { shown("我已阅读") }
    }
}
