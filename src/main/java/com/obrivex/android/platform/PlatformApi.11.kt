package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter

class PlatformApi(private val gw: GatewayClient) : ComplianceApi {
    suspend fun updateAccountPreferences(recommendationOptOut: Boolean, directMessagePolicy: String): UserProfile {
        // The policy is normalized first, so " following " is sent as "FOLLOWING".
        val policy = directMessagePolicy.trim().uppercase()
        require(policy in setOf("EVERYONE", "FOLLOWING", "NOBODY")) { "私信权限不正确" }
        val own = requireSuccess(authPut("/api/me/preferences", JsonValue.obj(mapOf(
            "recommendationOptOut" to JsonValue.bool(recommendationOptOut),
            "directMessagePolicy" to JsonValue.str(policy)
        ))), "账号偏好保存失败").data
        val id = own.text("id")
        // Without an id there is no public-profile lookup, so counts come only from the account
        // payload.
        if (id.isBlank()) return parseProfile(own)
        // A failed public-profile request is swallowed. The result then takes follower and
        // following counts from the account payload, and work and post counts become 0.
        val public = runCatching {
            requireSuccess(gw.get("/api/public/users/${id.encodeURLParameter()}"), "公开资料加载失败").data
        }.getOrNull()
        return parseProfile(own, public)
    }

    suspend fun fetchBalance(): AccountBalance {
        val res = authGet("/api/membership/me")
        // A failed membership request returns a zero balance instead of throwing.
        if (!res.ok) return AccountBalance.zero
        // The subscription may be nested under "subscription" or sent as the top-level data
        // object.
        val sub = res.data["subscription"] ?: res.data
        val active = sub.text("status").equals("ACTIVE", true)
        // Start and expiry dates are filled only for an ACTIVE subscription and are blank
        // otherwise.
        return AccountBalance(
            0, 0, 0, 0, 0,
            subscriptionActive = active,
            subscriptionStartedAt = if (active) sub.text("startedAt", "starts_at") else "",
            subscriptionExpiresAt = if (active) sub.text("currentPeriodEnd", "expires_at") else ""
        )
    }

    private fun parseProfile(own: JsonValue, public: JsonValue? = null): UserProfile = UserProfile(
        id = own.text("id"),
        username = own.text("username").ifBlank { own.text("id").takeIf { it.isNotBlank() }?.let { "wovan_$it" }.orEmpty() },
        nickname = own.text("displayName", "nickname"),
        phone = own.text("phone"),
        phoneBound = own.text("phone").isNotBlank(),
        email = "",
        emailBound = false,
        avatarUrl = absUrl(own.text("avatarUrl", "avatar_url")),
        bio = own.text("bio"),
        bannerUrl = absUrl(own.text("bannerUrl", "banner_url")),
        followerCount = public?.long("followerCount", "follower_count") ?: own.long("followerCount", "follower_count"),
        followingCount = public?.long("followingCount", "following_count") ?: own.long("followingCount", "following_count"),
        workCount = public?.long("workCount", "work_count") ?: 0L,
        postCount = public?.long("postCount", "post_count") ?: 0L,
        profileModerationStatus = own.text("profileModerationStatus", "profile_moderation_status").ifBlank { "APPROVED" },
        recommendationOptOut = own.boolean("recommendationOptOut", "recommendation_opt_out"),
        directMessagePolicy = own.text("directMessagePolicy", "direct_message_policy").uppercase().let {
            // A blank or unknown policy from the server becomes "FOLLOWING".
            if (it in setOf("EVERYONE", "FOLLOWING", "NOBODY")) it else "FOLLOWING"
        },
        developerVerificationStatus = own.text("developerVerificationStatus", "developer_verification_status")
            .uppercase().let {
                // A blank or unknown status becomes "UNVERIFIED".
                if (it in setOf("UNVERIFIED", "PENDING", "APPROVED", "REJECTED")) it else "UNVERIFIED"
            },
        role = own.text("role"),
        creatorVerified = own["creatorVerified"]?.boolValue,
        hasSubmittedWork = own["hasSubmittedWork"]?.boolValue
    )

    internal suspend fun creatorPortalRead(path: String): JsonValue {
        // Only relative "/api/" paths are accepted, and anything containing "://" is rejected.
        require(path.startsWith("/api/") && !path.contains("://"))
        return requireSuccess(accountRequest { token ->
            gw.get(path, gw.auth(token) + ("Cache-Control" to "no-store"))
        }, "创作者数据加载失败，请重试").data
    }

    internal suspend fun creatorPortalAction(
        path: String,
        delete: Boolean = false,
        body: JsonValue = JsonValue.obj(emptyMap())
    ): JsonValue {
        // Actions are limited to app and hosting endpoints, and any other path throws.
        require(path.startsWith("/api/apps/") || path.startsWith("/api/hosting/"))
        val response = if (delete) authDelete(path) else authPost(path, body)
        val result = requireSuccess(response, "操作失败，请重试")
        // Permanent app deletion must be confirmed explicitly by the server
        if (delete && path.startsWith("/api/apps/") && path.substringBefore('?').endsWith("/permanent") && (
                result.body["success"]?.boolValue != true ||
                    result.data["deleted"]?.boolValue != true ||
                    result.data["status"]?.stringValue != "DELETED"
                )
        ) error(result.body["message"]?.stringValue?.takeIf { it.isNotBlank() } ?: "永久删除尚未确认完成，请重试")
        return result.data
    }

    /**
     * The fallback type is used when the item carries no document type of its own.
     */
    private fun parsePublicLegalDocument(item: JsonValue, fallbackDocumentType: String = ""): PublicLegalDocument =
        PublicLegalDocument(
            id = item.text("id"),
            documentType = item.text("documentType", "document_type").ifBlank { fallbackDocumentType },
            title = item.text("title"),
            version = item.text("version"),
            contentHtml = item.text("contentHtml", "content_html"),
            requiresConsent = item.boolean("requiresConsent", "requires_consent"),
            publishedAt = item.text("publishedAt", "published_at"),
            contentHash = item.text("contentHash", "content_hash")
        )
}
