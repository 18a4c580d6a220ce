package com.obrivex.android.ads

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import com.bytedance.sdk.openadsdk.StandInAdNetwork
import com.obrivex.android.platform.uiKeyValueStore
import com.obrivex.android.startApp
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AdPlacement

/** From the app's start, a work opened on Home shows the banner in its page, through the stand-in SDK. */
// A phone-sized window: the banner slot needs 320dp of width inside the page's padded list.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdPlacementsBannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AdsTestHost()

    @After
    fun stop() {
        host.ads.place(AdPlacement("SPLASH", "102000001"))
    }

    @Test
    fun theBannerShowsOnAWorksPageOpenedFromHome() {
        host.acceptPolicies()
        host.ads.place(AdPlacement("SPLASH", "102000001", enabled = false))
        host.loadAdsConfig()
        host.enableInterstitialAndBanner(minPlaySeconds = 30)
        // A work's page re-reads its state every 15 s while shown, so the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        compose.startApp()
        compose.waitFor("作品 22", 30_000)
        compose.onAllNodesWithText("作品 22").onFirst().performClick()
        compose.waitFor("作品详情")
        compose.mainClock.advanceTimeBy(1_000)
        // The banner is its own row of the page's list, after the section body: scrolled into view.
        compose.until(30_000) {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey("banner:22") }.isSuccess }
        }
        compose.mainClock.advanceTimeBy(1_000)
        compose.until(20_000) { !uiKeyValueStore().getString("mobile_format_BANNER").isNullOrEmpty() }
        assertEquals(listOf("102000007"), StandInAdNetwork.requests)
    }
}
