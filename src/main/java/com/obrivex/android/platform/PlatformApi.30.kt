package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformApi : ComplianceApi {

  private fun parseSocialProfile(v: JsonValue): UserSocialProfile {
    // These flags are read once so that mutual below can also be derived from them.
    val followedByMe = v.boolean("is_following", "following", "followingByMe")
    val followsMe = v.boolean("is_followed_by", "followsMe")
    return UserSocialProfile(
      userId = v.text("id", "userId"),
      username = v.text("username"),
      displayName = v.text("displayName", "nickname"),
      avatarUrl = absUrl(v.text("avatar_url", "avatarUrl")),
      followingCount = v.long("followingCount", "following_count"),
      followerCount = v.long("followerCount", "follower_count"),
      likeCountReceived = 0L,
      followedByMe = followedByMe,
      followsMe = followsMe,
      // Mutual when the server says so, or when both follow flags are set.
      mutual = v.boolean("mutual") || followedByMe && followsMe,
      bio = v.text("bio"),
      bannerUrl = absUrl(v.text("banner_url", "bannerUrl")),
      workCount = v.long("work_count", "workCount"),
      postCount = v.long("post_count", "postCount"),
      creatorVerified = v.get("creatorVerified")?.boolValue == true
    )
  }

  suspend fun myLikes(): List<MyActionItem> = myActionList("likes")

  suspend fun myFavorites(): List<MyActionItem> = myActionList("favorites")

  suspend fun myLikedPosts(): List<CommunityPostSummary> = myPostActionList("likes")

  suspend fun myFavoritePosts(): List<CommunityPostSummary> = myPostActionList("favorites")

  suspend fun recordTaojinSession(sessionId: String) {
    // The session id is URL-encoded so an id with a slash or space stays one path segment. The
    // body is an empty JSON object.
    val response = authPut("/api/me/taojin/sessions/${sessionId.encodeURLParameter()}", JsonValue.obj(emptyMap()))
    requireSuccess(response, "淘金游玩记录同步失败")
  }

  suspend fun myActivity(size: Int = 50): List<UserActivity> {
    // The size is clamped to 1..100 before the request, so 0 becomes 1 and 500 becomes 100.
    val response = authGet("/api/me/activity?size=${size.coerceIn(1, 100)}")
    return requireSuccess(response, "互动动态加载失败").data.arrayValue.orEmpty().map { v ->
      parseUserActivity(v)
    }
  }

  private fun parseUserActivity(v: JsonValue): UserActivity {
    // A blank title is shown as the placeholder "内容".
    return UserActivity(
      kind = v.text("kind"),
      action = v.text("action"),
      targetId = v.text("targetId", "target_id"),
      title = v.text("title").ifBlank { "内容" },
      createdAt = v.text("createdAt", "created_at"),
      href = v.text("href")
    )
  }

  private suspend fun myPostActionList(kind: String): List<CommunityPostSummary> {
    // Every kind except "favorites" goes to the likes endpoint and its error message.
    val path = if (kind == "favorites") "/api/me/favorites/posts" else "/api/me/likes/posts"
    val fallback = if (kind == "favorites") "收藏帖子加载失败" else "喜欢帖子加载失败"
    val response = authGet(path)
    val list = requireSuccess(response, fallback).data.arrayValue.orEmpty()
    // Mapping runs on Dispatchers.Default, off the caller's dispatcher, after the response is
    // received.
    return withContext(Dispatchers.Default) {
      postActionSummaries(list, this@PlatformApi)
    }
  }

  private suspend fun myActionList(kind: String): List<MyActionItem> {
    // Any kind other than "favorites" or "likes" returns an empty list without a network call.
    if (kind !in setOf("favorites", "likes")) return emptyList()
    val path = if (kind == "favorites") "/api/me/favorites/apps" else "/api/me/likes/apps"
    val response = authGet(path)
    val data = requireSuccess(response, if (kind == "favorites") "愿望单加载失败" else "喜欢列表加载失败").data
    val listings = withContext(Dispatchers.Default) {
      works(data, this@PlatformApi)
    }
    return listings.map { item ->
      MyActionItem(
        id = item.id,
        title = item.title,
        summary = item.summary,
        iconUrl = item.iconUrl,
        coverUrl = item.coverUrl,
        likes = item.likes,
        favorites = item.favorites,
        views = item.views
      )
    }
  }

  /**
   * This always returns an empty list.
   */
  suspend fun communityCategories(): List<CommunityCategory> = emptyList()

}
