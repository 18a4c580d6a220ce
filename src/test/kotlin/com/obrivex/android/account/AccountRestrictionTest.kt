package com.obrivex.android.account

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AccountSuspendedFailure
import com.obrivex.android.ui.AccountRestrictionScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Suspension

/** A suspended account's sign-in shows the restriction notice, and its appeal reaches the server. */
@RunWith(RobolectricTestRunner::class)
class AccountRestrictionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestServer.server

    @Test
    fun suspendedSignInShowsNoticeAndFilesAppeal() {
        val phone = "13800000621"
        val account = server.auth.accountForPhone(phone)
        server.auth.suspensions[account.id] = Suspension("s-621", "发布违规内容", "appeal-token-621")
        val failure = runCatching { runBlocking { signedInApi(phone) } }.exceptionOrNull() as AccountSuspendedFailure
        val api = runBlocking { signedInApi("13800000622") }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            AccountRestrictionScreen(failure.restriction, submit = { api.submitAccountAppeal(failure.restriction, it) }, onBack = {})
        }
        compose.onNodeWithText("封禁原因：发布违规内容").assertExists()
        compose.onNodeWithText("申诉说明").performTextInput("内容是我本人原创")
        compose.onNodeWithText("提交申诉").performClick()
        compose.waitUntil(10_000) { server.account.appeals.containsKey("s-621") }
        compose.onNodeWithText("申诉已提交，请等待平台核查。").assertExists()
        assertEquals("内容是我本人原创", server.account.appeals["s-621"])
    }
}
