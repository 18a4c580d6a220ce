package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
    private val stateSync: StateSyncBarrier,
) : ComplianceApi {

    suspend fun communityPost(id: String): CommunityPost {
        val path = "/api/community/posts/${id.encodeURLParameter()}/snapshot"
        val authenticated = cred() != null
        val post = parseCommunityPost(
            requireSuccess(if (authenticated) authGet(path) else gw.get(path), "帖子详情加载失败").data,
        )
        // A snapshot for a different id is rejected, not shown.
        if (post.id != id) throw IllegalStateException("帖子统计对象不匹配，请重试")
        // Anonymous viewers skip the state request and always see both flags false.
        if (!authenticated) return post.copy(liked = false, saved = false)
        val interactionState = requireSuccess(
            authGet("/api/social/state?targetType=POST&targetId=${id.encodeURLParameter()}"),
            "帖子互动状态加载失败",
        ).data
        // A missing flag fails the whole load instead of defaulting to false.
        val liked = interactionState["liked"]?.boolValue
            ?: throw RuntimeException("帖子点赞状态异常，请重试")
        val saved = interactionState["favorited"]?.boolValue
            ?: throw RuntimeException("帖子收藏状态异常，请重试")
        return post.copy(liked = liked, saved = saved)
    }

    suspend fun toggleCommentLike(id: String, active: Boolean): Pair<Boolean, Long> {
        val v = setCommunityInteractionState(id, "COMMENT", "LIKE", active)
        // The returned flag echoes the request; only the count comes from the server.
        return Pair(active, v.workMetricCount("count"))
    }

    suspend fun recordCommunityShare(id: String): Long = stateSync.write {
        if (authStore.isLoginPending()) throw IllegalStateException("登录尚未完成")
        val response = runtimeSessionPost("/api/community/posts/${id.encodeURLParameter()}/share", JsonValue.obj(emptyMap()))
        requireSuccess(response, "帖子分享统计暂未确认").data.workMetricCount("count")
    }

    suspend fun recordCommunityView(id: String): Long = stateSync.write {
        if (authStore.isLoginPending()) throw IllegalStateException("登录尚未完成")
        val response = runtimeSessionPost("/api/community/posts/${id.encodeURLParameter()}/view", JsonValue.obj(emptyMap()))
        requireSuccess(response, "帖子浏览记录暂未确认").data.workMetricCount("viewCount")
    }

    suspend fun officialWorkGuide(workId: String): CommunityPost? {
        val response = gw.get("/api/community/works/${workId.encodeURLParameter()}/official-guide")
        // Status 404 or 405 means the dedicated endpoint is unavailable, so the code falls back to
        // scanning guide posts.
        if (response.status !in setOf(404, 405)) {
            val post = requireSuccess(response, "官方攻略加载失败").data["post"] ?: error("官方攻略数据异常")
            // An explicit null post means the work has no official guide.
            if (post.isNull) return null
            if (!post.isOfficialGuide(workId)) error("官方攻略数据异常")
            return parseCommunityPost(post)
        }
        // Without the dedicated endpoint, scan the work's guide posts page by page.
        var page = 0
        while (true) {
            val items = requireSuccess(
                gw.get("/api/community/posts?scope=work&appId=${workId.encodeURLParameter()}&postType=GUIDE&size=50&page=$page"),
                "官方攻略加载失败",
            ).data.arrayValue ?: error("官方攻略数据异常")
            items.firstOrNull { it.isOfficialGuide(workId) }?.let { return parseCommunityPost(it) }
            // A page shorter than the requested size of 50 is the last one. A full page always
            // fetches the next, so exactly 100 posts cost a third, empty request.
            if (items.size < 50) return null
            page += 1
        }
    }

    private fun JsonValue.isOfficialGuide(workId: String): Boolean =
        text("appId") == workId && text("postType") == "GUIDE" && run {
            val formalType = text("formalType")
            // When formalType is present, it alone decides. Otherwise the post must carry
            // sourceKey "guide:<workId>", or no sourceKey but a version name.
            if (formalType.isNotBlank()) formalType == "OFFICIAL_GUIDE"
            else text("sourceKey") == "guide:$workId" || (
                text("sourceKey").isBlank() && text("sourceVersionName").isNotBlank()
            )
        }

}
