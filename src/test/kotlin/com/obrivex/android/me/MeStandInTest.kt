/*
 * Calls PlatformApi directly, with no UI, against TestServer, keeping config and credentials in a
 * MemoryStore. The login helper runs the phone flow in the order the API needs: captcha, then SMS
 * code, then verification, saving the result to authStore. The test checks that repeating an
 * identical vote allocation does not add to it, and that a further allocation to another entry is
 * refused.
 */
package com.obrivex.android.me

import com.obrivex.android.MemoryStore
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.GatewayClient
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.loadPlatformConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Me tab's and competitions' calls of PlatformApi against the stand-in (the screens wait for AppViewModel). */
@RunWith(RobolectricTestRunner::class)
class MeStandInTest {
    private val server = TestServer.server
    private val store = MemoryStore()
    private val config = loadPlatformConfig(store, "test")
    private val authStore = AuthStore(store, config.gw)
    /**
     * api shares authStore, so tokens saved by login are used by the later calls.
     */
    private val api = PlatformApi(config, GatewayClient(config), authStore)

    private suspend fun login(phone: String): String {
        // forSms = true asks for a captcha for the SMS step; only its challenge id is kept.
        val (challengeId, _) = api.loginCaptcha(forSms = true)
        val code = api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        // Returns the new session's userId after saving it as a fresh login.
        return api.verifyPhoneLogin(phone, code).also { authStore.save(it, freshLogin = true) }.userId
    }

    /**
     * Returns the exception's message, or empty if it has none. If the block completes, fail
     * throws, so the trailing return is never reached.
     */
    private inline fun failure(block: () -> Unit): String {
        try { block() } catch (e: Exception) { return e.message.orEmpty() }
        fail("expected a failure"); return ""
    }

    @Test
    fun aBallotCastTwiceCountsOnce() = runBlocking {
        login("13900000104")
        // first throws if no public activity has a non-blank tag.
        val c = api.publicActivities().first { it.tag.isNotBlank() }
        assertEquals("冬季创作赛", api.competitionEntries(c.id, 0).competition.title)
        val first = api.allocateCompetitionVotes(c.id, "1", 2)
        val second = api.allocateCompetitionVotes(c.id, "1", 2)
        // The same 2 votes for entry 1, sent twice, leave remaining unchanged and entry 1's total
        // at 2 rather than 4.
        assertEquals(first.remaining, second.remaining)
        assertEquals(2, second.totals["1"])
        // A further 2 votes for entry 2 must throw, and with a non-blank message.
        assertFalse(failure { api.allocateCompetitionVotes(c.id, "2", 2) }.isBlank())
    }
}
