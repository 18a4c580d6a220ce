/*
 * Drives the edit-profile page from a signed-in start and checks that closing it with an unsaved
 * name change goes through a two-step discard. The first close opens the 放弃修改？ prompt, and its
 * 继续编辑 leaves the page open with the edit still in place. The second close takes 放弃修改 and then the
 * 确定放弃？ confirm, after which the page goes away. The last check reads the server's account, so the
 * name must not have been sent at any of these steps.
 */
package com.obrivex.android.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.account.LoginScreenHarness
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Me → 编辑资料 from the app's start: closing with a changed name asks before discarding (twice), keeps
 * the page on 继续编辑, and closes it without saving once the discard is confirmed.
 */
@RunWith(RobolectricTestRunner::class)
class EditProfileDiscardFromStartTest : LoginScreenHarness() {
    private fun close() = compose.onNodeWithContentDescription("关闭").performClick()

    @Test
    fun closingWithAChangedNameAsksBeforeDiscarding() {
        val me = signInBeforeStart("13900000251")
        start()
        tab("我的").performClick()
        compose.until(60_000) { vm.loggedIn.value && vm.profile.value != null }
        compose.waitFor("编辑资料")
        compose.onNodeWithText("编辑资料").performClick()
        compose.waitFor("编辑主页")
        // The first text field is the display name here, and replacing its text leaves an unsaved
        // change, which is what makes close() ask before discarding.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("未保存的名字")
        close()
        compose.waitFor("放弃修改？")
        compose.onNodeWithText("继续编辑").performClick()
        compose.until { compose.onAllNodesWithText("放弃修改？").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("编辑主页")
        close()
        compose.waitFor("放弃修改？")
        compose.onNodeWithText("放弃修改").performClick()
        compose.waitFor("确定放弃？")
        compose.onNodeWithText("放弃").performClick()
        compose.until { compose.onAllNodesWithText("编辑主页").fetchSemanticsNodes().isEmpty() }
        assertNotEquals("未保存的名字", server.auth.accounts.getValue(me).displayName)
    }
}
