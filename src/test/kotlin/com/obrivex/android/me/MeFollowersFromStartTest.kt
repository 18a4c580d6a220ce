/*
 * Drives the app under Robolectric against TestServer: an account is made to follow the signed-in
 * user before the app starts, then the test opens the Me tab, taps the follower counter, opens
 * that follower's profile and follows back. The order matters: the server and fake key store are
 * ready in setUp, and the sign-in and follow are seeded before startApp so the counter can read 1.
 * The final checks read the server's following set and the latest toast.
 */
package com.obrivex.android.me

import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.obrivex.android.TestServer
import com.obrivex.android.creator.tab
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Signed in, from the app's start: the Me tab's 粉丝 lists a follower, whose profile opens and is followed back. */
@RunWith(RobolectricTestRunner::class)
class MeFollowersFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        // Evaluated only so TestServer.server is reached before the app starts; the value is
        // unused.
        server
        FakeAndroidKeyStore.install()
    }

    /**
     * Empty when no toast exists or its view is not a TextView, so the toast wait keeps polling
     * instead of throwing.
     */
    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun aFollowerIsListedAndFollowedBack() {
        val fan = server.auth.accountForPhone("13900000209").apply { displayName = "关注我的人" }
        val me = signInBeforeStart("13900000210")
        // Seeded after sign-in because it needs my id; following holds ids, as the final check
        // compares fan.id against it.
        fan.following += me
        compose.startApp()
        compose.tab("我的").performClick()
        // A counter of the header: its number and label are one node.
        val followers = hasText("粉丝") and hasText("1") and hasClickAction()
        compose.until { compose.onAllNodes(followers).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(followers).performClick()
        compose.waitFor("我的粉丝")
        compose.waitFor("关注我的人")
        compose.onNodeWithText("关注我的人").performClick()
        compose.waitFor("+ 关注")
        compose.onNodeWithText("+ 关注").performSemanticsAction(SemanticsActions.OnClick)
        // getValue throws if my account is missing; the wait ends only once fan.id is in my
        // following.
        compose.until { fan.id in server.auth.accounts.getValue(me).following }
        compose.until { latestToast() == "已关注" }
    }
}
