/*
 * Runs PlatformApi against the shared TestServer, with an in-memory store, the gateway client and
 * AuthStore. Most tests begin with an SMS login that solves the server's captcha through its
 * answer hook and saves the session. Later calls then go out with that stored credential. The
 * tests cover profile fetches, token refresh, store listings, error envelopes, remembered-device
 * sign-in and the direct-message socket.
 */
package com.obrivex.android.platform

import com.obrivex.android.MemoryStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformApiStandInTest {
    private val server = com.obrivex.android.TestServer.server
    // Wired as runtime/AppRuntime wires it.
    private val store = MemoryStore()
    /**
     * The config loaded under the name test; its gateway URL must be the test server's, which the
     * first test asserts.
     */
    private val config = loadPlatformConfig(store, "test")
    private val authStore = AuthStore(store, config.gw)
    /**
     * PlatformApi and AuthStore share one store and config, so a session saved here is the one
     * later requests use.
     */
    private val api = PlatformApi(config, GatewayClient(config), authStore)

    private suspend fun smsLogin(phone: String): PlatformAuthInfo {
        // The captcha comes back as a data URI image, together with the challenge id the next step
        // needs.
        val (challengeId, image) = api.loginCaptcha(forSms = true)
        assertTrue(image.startsWith("data:image/"))
        // The server is asked for the captcha answer directly, since the test cannot read the
        // image.
        val code = api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        // Saved as a fresh login, so later calls run as this account.
        return api.verifyPhoneLogin(phone, code).also { authStore.save(it, freshLogin = true) }
    }

    @Test
    fun smsLoginThenProfile() = runBlocking {
        assertEquals(server.baseUrl, config.gw)
        val auth = smsLogin("13912345678")
        val profile = api.fetchProfile()
        assertEquals(auth.userId, profile.id)
        assertEquals("13912345678", profile.phone)
    }

    @Test
    fun expiredAccessTokenRefreshesOnceAndRetries() = runBlocking {
        val first = smsLogin("13912340001")
        // Every access token issued so far is now rejected.
        server.auth.expireAccessTokens()
        val profile = api.fetchProfile()
        assertEquals(first.userId, profile.id)
        // The call still succeeds for the same user, and the stored credential has changed, so one
        // refresh happened before the retry.
        assertNotEquals(first.clientCredential, authStore.credential())
        assertTrue(authStore.isLoggedIn())
    }

    @Test
    fun storeListThenDetail() = runBlocking {
        // Newest first, five per page: the first item is the highest-numbered seeded work.
        val page = api.listStore(page = 1, size = 5, sort = "new")
        assertEquals(5, page.size)
        assertEquals("作品 30", page.first().title)
        val detail = api.listingDetail(page.first().id)
        assertEquals(page.first().id, detail.listing.id)
        assertEquals("益智", detail.listing.categoryName)
    }

    @Test
    fun errorEnvelopeMessageSurfaces() = runBlocking {
        val (challengeId, _) = api.loginCaptcha(forSms = true)
        api.sendPhoneCode("13912340002", challengeId, server.auth.captchaAnswer(challengeId)!!)
        // A malformed code; the server's error message must reach the caller as the exception
        // message.
        val error = runCatching { api.verifyPhoneLogin("13912340002", "000000x") }.exceptionOrNull()
        assertEquals("验证码错误或已过期", error?.message)
        // A failed verify leaves nothing saved in the store.
        assertTrue(!authStore.isLoggedIn())
    }

    @Test
    fun rememberedDeviceSignsInAgainWithoutSmsForItsPhoneOnly() = runBlocking {
        val first = smsLogin("13912340004")
        // Signs out while the device stays remembered for this phone.
        api.logout()
        val (challengeId, _) = api.loginCaptcha(forSms = true)
        val again = api.completePhoneChallenge("13912340004", challengeId, server.auth.captchaAnswer(challengeId)!!, rememberDevice = true)
        // The remembered phone gets a session straight from the captcha step.
        assertEquals(first.userId, again.session?.userId)
        val (otherId, _) = api.loginCaptcha(forSms = true)
        val other = api.completePhoneChallenge("13912340005", otherId, server.auth.captchaAnswer(otherId)!!, rememberDevice = true)
        // A different phone gets no session and must fall back to a code, which is non-blank here.
        assertEquals(null, other.session)
        assertTrue(other.developmentCode.isNotBlank())
    }

    @Test
    fun directMessageTicketThenFrameOverSocket() = runBlocking {
        smsLogin("13912340003")
        val peer = server.works.works.getValue("1").authorId
        // A ticket is taken before the socket opens, and the socket is then authenticated with it.
        val ticket = api.directMessageRealtimeTicket()
        val authenticated = CompletableDeferred<Unit>()
        val created = CompletableDeferred<DirectMessageRealtimeEvent>()
        val collecting = launch {
            // The first event expected is AUTHENTICATED; any other event completes created.
            api.collectDirectMessageRealtime(ticket) { event ->
                if (event.type == "AUTHENTICATED") authenticated.complete(Unit) else created.complete(event)
            }
        }
        // The message is sent only after authentication, so its frame cannot arrive before the
        // socket is listening.
        withTimeout(10_000) { authenticated.await() }
        val sent = api.sendDirectMessage(peer, "你好", "dm-key-1")
        val event = withTimeout(10_000) { created.await() }
        // The collector is stopped before asserting, so runBlocking can return.
        collecting.cancelAndJoin()
        assertEquals("DIRECT_MESSAGE_CREATED", event.type)
        // The frame names the same message and conversation that the send returned.
        assertEquals(sent.message.id, event.messageId)
        assertEquals(sent.conversation.id, event.conversationId)
    }
}
