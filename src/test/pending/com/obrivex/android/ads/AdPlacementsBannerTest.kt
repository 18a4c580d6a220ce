// Pending: from the app's start the work page opens and its banner item ("广告") is composed, but
// the banner's slot is never laid out inside the window (its bounds stay empty), so no request
// goes out; scrolling the page's list to it left the test JVM busy in the view matrix code until
// killed. Cause not found.
package com.obrivex.android.ads

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import stubs.server.AdPlacement

/** From the app's start, a work opened on Home shows the banner in its page, through the stand-in SDK. */
@RunWith(RobolectricTestRunner::class)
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
        // The banner sits in the page's header right above its section tabs: scrolled into view with them.
        compose.until { compose.onAllNodesWithText("广告").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("广告").onFirst().performScrollTo()
        compose.until(20_000) { !uiKeyValueStore().getString("mobile_format_BANNER").isNullOrEmpty() }
        assertEquals(listOf("102000007"), StandInAdNetwork.requests)
    }
}
