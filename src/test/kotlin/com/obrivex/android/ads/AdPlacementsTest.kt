package com.obrivex.android.ads

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.bytedance.sdk.openadsdk.StandInAdNetwork
import com.obrivex.android.MainActivity
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.runtime.AndroidRuntime
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.GameExitConfirmationDialog
import com.obrivex.android.ui.MobileAdPlacementHost
import com.obrivex.android.ui.MobileAdPlacements
import com.obrivex.android.ui.WorkPlayRequest
import com.obrivex.android.ui.WorkPlayerPhase
import com.obrivex.android.ui.homeStoreAppDetailPage
import com.obrivex.android.until
import com.obrivex.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AdPlacement
import stubs.server.Identity

/**
 * The ad placements the app joins: the shell's MobileAdPlacementHost (cold-start splash, exit
 * interstitial) and a work page's banner, through the stand-in SDK.
 */
@RunWith(RobolectricTestRunner::class)
class AdPlacementsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AdsTestHost()

    @After
    fun stop() {
        host.ads.place(AdPlacement("SPLASH", "102000001"))
        // The shell sets the app's image loader; the next test's app sets it again.
        coil3.SingletonImageLoader.reset()
    }

    /** A show of [kind] is in the placements' pacing record. */
    private fun shown(kind: String) = !uiKeyValueStore().getString("mobile_format_$kind").isNullOrEmpty()

    /** Starts the app and accepts the startup gate; the shell comes up. */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitFor("同意")
        assertTrue(StandInAdNetwork.requests.isEmpty())
        compose.onNodeWithText("同意").performClick()
        compose.waitFor("我的")
        return activity
    }

    @Test
    fun theColdStartSplashShowsOnceAfterConsent() {
        host.loadAdsConfig()
        start()
        compose.until(20_000) { shown("SPLASH") }
        assertEquals(listOf("102000001"), StandInAdNetwork.requests)
        // The shell started again in the same process shows no second splash.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(host.until(3_000) { StandInAdNetwork.requests.size > 1 })
    }

    @Test
    fun noSplashWhenTheServersSplashIsOff() {
        host.ads.place(AdPlacement("SPLASH", "102000001", enabled = false))
        host.loadAdsConfig()
        start()
        assertFalse(host.until(3_000) { StandInAdNetwork.requests.isNotEmpty() })
    }

    /** Waits for [condition] with the test clock run by hand, a frame at a time. */
    private fun frames(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The exit interstitial: the app's work player, its exit dialog and the placement host, with the
     * app's AppViewModel. The running work's WebView can't be composed under Robolectric (androidx.webkit
     * has no WebView APK to take the algorithmic-darkening setting on SDK 33+), so WorkPlayerHost's
     * play ticks, one a second once the page has loaded, are given here as it gives them.
     */
    @Test
    fun anInterstitialFollowsTheExitOfALongEnoughRun() {
        val phone = "13900001201"
        val me = host.server.auth.accountForPhone(phone).id
        host.server.account.identities[me] = Identity("张三", "110101199001011237", 36)
        host.server.misc.consents[me] = host.server.legal.documents.values.map { it.id }.toSet()
        FakeAndroidKeyStore.install()
        val rt = runBlocking { AndroidRuntime.get(host.context) }
        runBlocking {
            val (challengeId, _) = rt.api.loginCaptcha(forSms = true)
            val code = rt.api.sendPhoneCode(phone, challengeId, host.server.auth.captchaAnswer(challengeId)!!)
            rt.authStore.save(rt.api.verifyPhoneLogin(phone, code), freshLogin = true)
        }
        host.acceptPolicies()
        host.ads.place(AdPlacement("SPLASH", "102000001", enabled = false))
        host.loadAdsConfig()
        host.enableInterstitialAndBanner(minPlaySeconds = 10)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.mainClock.autoAdvance = false
        activity.setContent {
            val player by vm.workPlayer.state.collectAsState()
            val exit by vm.workPlayer.exitConfirmation.collectAsState()
            MobileAdPlacementHost(vm)
            val running = player?.takeIf { it.phase == WorkPlayerPhase.Running }
            if (running != null && exit == running.generation) {
                GameExitConfirmationDialog({ vm.workPlayer.cancelExit(running.generation) }, { vm.workPlayer.confirmExit(running.generation) })
            }
        }
        frames { vm.loggedIn.value && vm.legalConsent.value.accepted }

        fun run(seconds: Int) {
            vm.workPlayer.open(WorkPlayRequest("3", "作品 3"))
            frames { vm.workPlayer.state.value?.phase == WorkPlayerPhase.Running }
            repeat(seconds) { MobileAdPlacements.playTick(1_000) }
            vm.workPlayer.requestExit(vm.workPlayer.state.value!!.generation)
            frames { compose.onAllNodesWithText("是否退出当前游戏").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("是").performClick()
            frames { vm.workPlayer.state.value == null }
        }

        // Too short a run earns nothing.
        run(8)
        compose.mainClock.advanceTimeBy(2_000)
        host.idle()
        assertTrue(StandInAdNetwork.requests.isEmpty())
        run(10)
        frames { shown("INTERSTITIAL") }
        assertEquals(listOf("102000006"), StandInAdNetwork.requests)
    }
}
