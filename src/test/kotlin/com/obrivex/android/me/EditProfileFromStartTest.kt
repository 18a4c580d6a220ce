/*
 * Checks the edit-profile save path from a signed-in start. A username already held by another
 * account is refused, then a new display name and a free username are saved together. The refusal
 * can only be seen as a toast, read from Robolectric's latest toast view, while the server's
 * account shows that nothing was stored. The same field list is reused for the second attempt, so
 * the page must stay open after the refusal.
 */
package com.obrivex.android.me

import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obrivex.android.account.LoginScreenHarness
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Me → 编辑资料 from the app's start: a Wovoon number another account holds is refused, then the new name is saved. */
@RunWith(RobolectricTestRunner::class)
class EditProfileFromStartTest : LoginScreenHarness() {
    /**
     * This is empty when no toast was shown or its view is not a TextView, so the until below
     * keeps polling instead of failing.
     */
    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun aTakenWovoonNumberIsRefusedThenTheNameIsSaved() {
        server.auth.accountForPhone("13900000201").username = "taken_name"
        val me = signInBeforeStart("13900000202")
        start()
        tab("我的").performClick()
        compose.until { vm.loggedIn.value && vm.profile.value != null }
        compose.waitFor("编辑资料")
        compose.onNodeWithText("编辑资料").performClick()
        compose.waitFor("编辑主页")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement("taken_name")
        compose.onNodeWithText("保存").performClick()
        compose.until { latestToast().contains("已被占用") }
        // The username keeps the server's user_<id> form, which shows the refused value was never
        // stored.
        assertEquals("user_$me", server.auth.accounts.getValue(me).username)

        // Both fields are replaced on the still-open page, so the second save sends the new name
        // and a username no other account holds.
        fields[0].performTextReplacement("新名字")
        fields[1].performTextReplacement("me_renamed")
        compose.onNodeWithText("保存").performClick()
        compose.until { server.auth.accounts.getValue(me).username == "me_renamed" }
        assertEquals("新名字", server.auth.accounts.getValue(me).displayName)
        compose.until { compose.onAllNodesWithText("编辑主页").fetchSemanticsNodes().isEmpty() }
    }
}
