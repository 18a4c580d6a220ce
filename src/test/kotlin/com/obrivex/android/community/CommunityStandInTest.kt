package com.obrivex.android.community

import com.obrivex.android.MemoryStore
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AuthStore
import com.obrivex.android.platform.CommunityInteractionKind
import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.CommunityPostPayload
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.GatewayClient
import com.obrivex.android.platform.PlatformApi
import com.obrivex.android.platform.loadPlatformConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The community calls of PlatformApi, wired as runtime/AppRuntime wires them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunityStandInTest {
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

    @Test
    fun publishedPostIsFilteredLikedAndCommented() = runBlocking {
        val me = login("13912350001")
        val saved = api.saveCommunityPost(CommunityPostPayload("求助：第三关", "<p>第三关怎么过？</p>", "第三关怎么过？", exchangeSection = "CREATOR"), draft = false, id = "", requestKey = "post-1")
        val found = api.communityPosts(sort = CommunitySort.LATEST, category = "CREATOR", query = "第三关", authorId = me)
        assertEquals(listOf(saved.id), found.items.map { it.id })
        assertTrue(api.communityPosts(sort = CommunitySort.LATEST, category = "PLAYER", query = "第三关").items.isEmpty())

        api.createCommunityComment(saved.id, "先拿钥匙", "comment-1")
        assertEquals(listOf("先拿钥匙"), api.communityComments(saved.id).items.map { it.content })
        assertEquals(1L, api.toggleCommunityInteraction(saved.id, CommunityInteractionKind.LIKE, true).likeCount)
        val detail = api.communityPost(saved.id)
        assertTrue(detail.liked)
        assertEquals(1L, detail.commentCount)
    }

    @Test
    fun postWithEmptyBodyIsRefused() = runBlocking {
        login("13912350002")
        val error = runCatching {
            api.saveCommunityPost(CommunityPostPayload("空帖", "<p> </p>", ""), draft = false, id = "", requestKey = "post-empty")
        }.exceptionOrNull()
        assertEquals("正文不能为空", error?.message)
        // A draft may still be empty.
        assertEquals("DRAFT", api.saveCommunityPost(CommunityPostPayload("空帖", "", ""), draft = true, id = "", requestKey = "draft-empty").status.name)
    }

    @Test
    fun mediaUploadIsPublishedAndAFakeImageRefused() = runBlocking {
        login("13912350003")
        val png = File.createTempFile("shot", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)) }
        val url = api.uploadCommunityMedia(CommunityMediaFile(png.path, "shot.png", "image/png", png.length()), onAsset = {}, onProgress = { _, _ -> })
        assertTrue(url, url.startsWith(server.baseUrl + "/api/public/assets/media/"))

        val fake = File.createTempFile("fake", ".png").apply { writeText("not an image") }
        val error = runCatching {
            api.uploadCommunityMedia(CommunityMediaFile(fake.path, "fake.png", "image/png", fake.length()), onAsset = {}, onProgress = { _, _ -> })
        }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals("文件内容与类型不符", error?.message)
    }

    @Test
    fun workBoardIsFollowedAndListedInTheDirectory() = runBlocking {
        login("13912350004")
        assertEquals(true to 1L, api.followWorkCommunity("3", true))
        val board = api.workCommunity("3")
        assertTrue(board.following)
        assertEquals(listOf("3"), api.communityWorks("", 0, following = true).items.map { it.id })
    }
}
