/*
 * Builds PlatformApi over a MemoryStore-backed config and AuthStore against TestServer, and checks
 * ranking results before and after a signed-in GOLD vote.
 */
package com.obrivex.android.browse

import com.obrivex.android.MemoryStore
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.GatewayClient
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.loadPlatformConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rankings of the app's PlatformApi against the stand-in: the window checks, and a vote entering the gold shelf. */
@RunWith(RobolectricTestRunner::class)
class BrowseStandInTest {
    private val server = TestServer.server
    private val store = MemoryStore()
    private val config = loadPlatformConfig(store, "test")
    private val authStore = AuthStore(store, config.gw)
    /**
     * The api receives the same authStore that signIn saves the login into, and voteWork runs
     * after that save.
     */
    private val api = PlatformApi(config, GatewayClient(config), authStore)

    private suspend fun signIn(phone: String) {
        val (challengeId, _) = api.loginCaptcha(forSms = true)
        // The captcha answer is read from server.auth by challenge id; the `!!` fails the test if
        // there is none.
        val code = api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        authStore.save(api.verifyPhoneLogin(phone, code), freshLogin = true)
    }

    @Test
    fun rankingsPassTheWindowChecksAndAVoteEntersTheGoldShelf() = runBlocking {
        val hot = api.rankingSnapshot("trending", 7, 10)
        assertEquals(10, hot.items.size)
        assertEquals("TRENDING", hot.metric)
        assertEquals(30, api.listRankings("NEW").size)
        // Before any vote the LIKE list is empty; after one GOLD vote from the only signed-in
        // user, work 7 is listed with 100.0 percent.
        assertEquals(emptyList<String>(), api.listRankings("LIKE").map { it.id })

        signIn("13912347001")
        api.voteWork("7", "GOLD")
        assertEquals(listOf("7"), api.listRankings("LIKE").map { it.id })
        assertEquals(100.0, api.listRankings("LIKE").single().rankingVotePercent)
    }
}
