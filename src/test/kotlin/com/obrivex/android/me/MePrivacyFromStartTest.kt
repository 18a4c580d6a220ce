/*
 * Signs in, opens Me → 设置 → 隐私设置 and picks 不允许 under 谁可以给我发私信. It then waits for two things: the
 * server must record the account's directMessagePolicy as NOBODY, and a toast must report that the
 * preference was saved.
 */
package com.obrivex.android.me

import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** Signed in, from the app's start: Me → 设置 → 隐私设置 saves who may send direct messages. */
@RunWith(RobolectricTestRunner::class)
class MePrivacyFromStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    /**
     * Empty when no toast exists or its view is not a TextView, so the wait polls instead of
     * throwing.
     */
    private fun latestToast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString().orEmpty()

    @Test
    fun directMessagePolicyIsSaved() {
        val me = signInBeforeStart("13900000204")
        compose.startApp()
        compose.tab("我的").performClick()
        compose.waitFor("编辑资料")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("隐私设置").performScrollTo().performClick()
        compose.waitFor("谁可以给我发私信")
        compose.onNodeWithText("不允许").performClick()
        // No save button is pressed; picking the option alone must reach the server.
        compose.until { server.auth.accounts.getValue(me).directMessagePolicy == "NOBODY" }
        compose.until { latestToast() == "账号偏好已保存" }
    }
}
