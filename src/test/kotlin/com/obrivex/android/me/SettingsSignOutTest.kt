package com.obrivex.android.me

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.AndroidRuntime
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.SettingsScreen
import com.obrivex.android.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Settings with the app's own AppViewModel, signed in at the stand-in: 退出登录 ends the session. */
@RunWith(RobolectricTestRunner::class)
class SettingsSignOutTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        server
        FakeAndroidKeyStore.install()
    }

    @Test
    fun signOutFromSettings() {
        val rt = runBlocking { AndroidRuntime.get(ApplicationProvider.getApplicationContext()) }
        runBlocking {
            val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
            val code = rt.api.sendPhoneCode("13800007711", challengeId, server.auth.captchaAnswer(challengeId)!!)
            rt.api.verifyPhoneLogin("13800007711", code).also { rt.authStore.save(it, freshLogin = true) }
        }
        lateinit var model: AppViewModel
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val vm: AppViewModel = viewModel()
            model = vm
            val ready = vm.ready.collectAsState().value
            LaunchedEffect(ready) { if (ready) vm.refreshProfile() }
            val loggedIn = vm.loggedIn.collectAsState().value
            // As the Me tab hosts it: sign-out logs the view model out.
            SettingsScreen(vm, loggedIn, { vm.logout() }, {}, {}, {})
        }
        compose.until { model.loggedIn.value && compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rt.authStore.isLoggedIn())
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.until { !model.loggedIn.value }
        assertFalse(rt.authStore.isLoggedIn())
    }
}
