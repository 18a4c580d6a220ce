package com.obrivex.android.browse

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.TestServer
import com.obrivex.android.platform.setAndroidAppInteractive
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The app's AppViewModel for [activity], as the shell gets it, once its runtime is up; the
 * runtime's own PlatformApi signs in by SMS code at the stand-in and its AuthStore keeps the session.
 */
internal fun signedInViewModel(activity: ComponentActivity, compose: ComposeTestRule, phone: String): AppViewModel {
    FakeAndroidKeyStore.install()
    // The test activity stands in for MainActivity, which marks the app interactive when it resumes.
    setAndroidAppInteractive(true)
    val server = TestServer.server
    val vm = ViewModelProvider(activity)[AppViewModel::class.java]
    // Nothing is composed yet, so the main looper is run here for the view model's start.
    compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); vm.runtime != null }
    val rt = vm.runtime!!
    runBlocking {
        val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
        val code = rt.api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        rt.authStore.save(rt.api.verifyPhoneLogin(phone, code), freshLogin = true)
    }
    compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rt.authStore.isLoggedIn() }
    return vm
}
