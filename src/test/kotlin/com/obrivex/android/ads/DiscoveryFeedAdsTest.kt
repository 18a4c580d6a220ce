/*
 * Exercises the discovery feed's ad session through AdsTestHost under Robolectric. Each test sets
 * the server's placements, loads the ads config and opens a session for a placement. It then shows
 * entries and checks the entry's view, the impressions the server observed and the requests
 * StandInAdNetwork recorded. Tests that expect ads call acceptPolicies before loadAdsConfig and
 * session, and the one that skips it expects none.
 */
package com.obrivex.android.ads

import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.StandInAdNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AdPlacement
import stubs.server.text

@RunWith(RobolectricTestRunner::class)
class DiscoveryFeedAdsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which stop() ends
     * after it.
     */
    private val host = AdsTestHost()

    @After
    fun stop() = host.stop()

    @Test
    fun discoveryFeedShowsAdsAsOftenAsTheServersConfigAllows() {
        host.acceptPolicies()
        // With minIntervalSeconds at 0, only the daily limit of 1 can hold back the second card.
        host.ads.place(AdPlacement("DISCOVERY", "102000003", minIntervalSeconds = 0, dailyLimit = 1))
        host.loadAdsConfig()
        val (activity, session) = host.session("DISCOVERY")

        val first = session.entry("work-1")
        session.show(first, 320f, 1f)
        assertTrue(host.until { first.view != null })
        (activity.window.decorView as ViewGroup).addView(first.view)
        assertTrue(host.until { first.shown })
        // The impression is uploaded to the server.
        assertTrue(host.until(10_000) { host.ads.observations.any { it.text("kind") == "IMPRESSION" } })
        assertEquals("DISCOVERY", host.ads.observations.first().text("placement"))

        // The server's daily limit of 1 is used up: the next card gets no ad.
        host.idleFor(21_000)
        val second = session.entry("work-2")
        session.show(second, 320f, 1f)
        assertFalse(host.until(1_500) { second.view != null })
        // The count staying at 1 shows the limit stopped the second card before any network
        // request went out.
        assertEquals(1, StandInAdNetwork.requests.size)

        // The server raises the limit; once the config is read again, the card gets its ad.
        host.ads.place(AdPlacement("DISCOVERY", "102000003", minIntervalSeconds = 0, dailyLimit = 2))
        // No new show call is made: reloading the config with a limit of 2 is enough for the
        // pending second entry to load.
        host.loadAdsConfig()
        assertTrue(host.until { second.view != null })
        assertEquals(2, StandInAdNetwork.requests.size)
    }

    @Test
    fun noAdStartsBeforeConsent() {
        host.loadAdsConfig()
        val (_, session) = host.session("DISCOVERY")
        val entry = session.entry("work-1")
        session.show(entry, 320f, 1f)
        host.idleFor(21_000)
        assertFalse(host.until(1_500) { entry.view != null })
        assertFalse(CsjAds.enabled(host.context))
        assertTrue(StandInAdNetwork.requests.isEmpty())
    }

    @Test
    fun aFailedLoadWaitsOutItsCooldown() {
        host.acceptPolicies()
        host.loadAdsConfig()
        StandInAdNetwork.errorCode = 20001
        val (_, discovery) = host.session("DISCOVERY")
        discovery.show(discovery.entry("work-1"), 320f, 1f)
        assertTrue(host.until { StandInAdNetwork.requests.size == 1 })

        // 19 s after the failed request, the next feed request (another placement) waits out the
        // last second of its 20 s cooldown.
        StandInAdNetwork.errorCode = 0
        host.idleFor(19_000)
        val (_, more) = host.session("MORE")
        val entry = more.entry("work-2")
        more.show(entry, 320f, 1f)
        host.idle()
        // After idle() alone the count is still 1 because the request is waiting; until then runs
        // the clock on, and the second request goes out.
        assertEquals(1, StandInAdNetwork.requests.size)
        assertTrue(host.until { entry.view != null })
        assertEquals(2, StandInAdNetwork.requests.size)
    }
}

