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
import org.junit.Assert.assertTrue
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
    private val api = PlatformApi(config, GatewayClient(config), authStore)

    private suspend fun login(phone: String): String {
        val (challengeId, _) = api.loginCaptcha(forSms = true)
        val code = api.sendPhoneCode(phone, challengeId, server.auth.captchaAnswer(challengeId)!!)
        return api.verifyPhoneLogin(phone, code).also { authStore.save(it, freshLogin = true) }.userId
    }

    private inline fun failure(block: () -> Unit): String {
        try { block() } catch (e: Exception) { return e.message.orEmpty() }
        fail("expected a failure"); return ""
    }

    @Test
    fun editProfileAndUploadAvatarAndATakenNameIsRejected() = runBlocking {
        login("13900000101")
        assertEquals("APPROVED", api.updateProfileText("me_one", "新名字", "简介"))
        assertEquals("新名字", api.fetchProfile().nickname)
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0)
        val avatar = api.uploadProfileMedia("avatar", png, "image/png") {}
        assertTrue(avatar.applied)

        login("13900000102")
        assertTrue(failure { api.updateProfileText("me_one", "别人", null) }.contains("已被占用"))
        assertTrue(failure { api.uploadProfileMedia("avatar", byteArrayOf(1, 2, 3), "image/png") {} }.contains("文件内容与类型不符"))
    }

    @Test
    fun passwordChangeNeedsTheSmsCode() = runBlocking {
        val id = login("13900000103")
        val captcha = api.passwordCaptcha()
        api.sendPasswordSms(captcha.challengeId, server.auth.captchaAnswer(captcha.challengeId)!!)
        failure { api.changePassword("000000x", "abc12345") }
        val result = api.changePassword(server.profile.securityCodes.getValue("password:$id"), "abc12345")
        assertTrue(result.updated)
        assertTrue(api.loginHasPassword())
    }

    @Test
    fun aBallotCastTwiceCountsOnce() = runBlocking {
        login("13900000104")
        val c = api.publicActivities().first { it.tag.isNotBlank() }
        assertEquals("冬季创作赛", api.competitionEntries(c.id, 0).competition.title)
        val first = api.allocateCompetitionVotes(c.id, "1", 2)
        val second = api.allocateCompetitionVotes(c.id, "1", 2)
        assertEquals(first.remaining, second.remaining)
        assertEquals(2, second.totals["1"])
        assertFalse(failure { api.allocateCompetitionVotes(c.id, "2", 2) }.isBlank())
    }
}
