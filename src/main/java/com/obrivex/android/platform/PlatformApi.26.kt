package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

import io.ktor.http.encodeURLParameter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
    private val journeyContext: ActivityJourneyContext,
) : ComplianceApi {
    suspend fun listingDetailJson(id: String): JsonValue {
        // The version is read before the runtime credential call so that an account switch during
        // that call is detected below.
        val requestVersion = authStore.accountVersion
        // A runtime credential is issued only when an account session exists; guests skip it.
        authStore.accountSession.value?.let { runtimeCredential(it) }
        // The account may have changed while the runtime credential was being issued.
        if (requestVersion != authStore.accountVersion) {
            throw ComplianceFailure("AUTH_SESSION_EXPIRED")
        }
        return requireSuccess(authGet("/api/apps/${id.encodeURLParameter()}"), "作品详情加载失败").data
    }

    suspend fun listingDetail(id: String): AppDetail {
        val detailJson = listingDetailJson(id)
        val listing = withContext(Dispatchers.Default) {
            parseListing(detailJson)
        }
        return AppDetail(listing, detailJson.text("description"), listing.authorName, listing.authorAvatarUrl)
    }

    internal suspend fun listingSnapshot(id: String): AppListing? {
        val response = authGet("/api/apps/${id.encodeURLParameter()}/snapshot")
        // 404 and 405 mean "no snapshot" and return null instead of failing. Any other error
        // status still throws in requireSuccess.
        if (response.status == 404 || response.status == 405) {
            return null
        }
        val snapshot = parseListing(requireSuccess(response, "作品状态同步失败").data)
        // Throws IllegalStateException if the server returns a different listing than the one
        // requested.
        check(snapshot.id == id) { "作品统计对象不匹配，请重试" }
        return snapshot
    }

    internal suspend fun postSnapshot(id: String): CommunityPost? {
        val response = authGet("/api/community/posts/${id.encodeURLParameter()}/snapshot")
        if (response.status == 404 || response.status == 405) {
            return null
        }
        val post = parseCommunityPost(requireSuccess(response, "帖子状态同步失败").data)
        check(post.id == id) { "帖子统计对象不匹配，请重试" }
        return post
    }

    internal suspend fun postActions(id: String): Pair<Boolean, Boolean> {
        val context = requireSuccess(
            authGet("/api/social/state?targetType=POST&targetId=${id.encodeURLParameter()}"),
            "互动状态加载失败",
        ).data
        // Throws if either flag is missing or not a boolean, rather than assuming false.
        val liked = checkNotNull(context.get("liked")?.boolValue)
        val favorited = checkNotNull(context.get("favorited")?.boolValue)
        return liked to favorited
    }

    suspend fun listingVersions(id: String): List<AppVersionRecord> {
        // With a credential the request is authenticated; otherwise the plain gateway fetches the
        // public version list.
        val response = if (cred() != null) {
            authGet("/api/apps/${id.encodeURLParameter()}/versions")
        } else {
            gw.get("/api/apps/${id.encodeURLParameter()}/versions")
        }
        val array = requireSuccess(response, "版本记录加载失败，请重试").data.arrayValue ?: error("版本记录格式异常")
        return array.map(::parseAppVersionRecord)
    }

    override suspend fun issueRunSession(id: String): ComplianceRunSession {
        val journey = journeyContext.capture()
        val journeyHeaders = journey?.headers().orEmpty()
        val body = JsonValue.obj(emptyMap())
        return parseComplianceRunSession(
            requireComplianceSuccess(
                runtimeSessionPost(
                    path = "/api/apps/${id.encodeURLParameter()}/run-session?targetDevice=mobile",
                    body = body,
                    statisticsHeaders = journeyHeaders,
                ),
            ),
            {
                ComplianceRunSession(
                    status = requiredRawText("status"),
                    authorizationToken = optionalRawText("authorizationToken"),
                    expiresInMinutes = optionalInt("expiresInMinutes") ?: 10,
                    profile = optionalRawObject("profile"),
                    complianceFrameChallenge = optionalRawObject("complianceFrameChallenge"),
                    guardToken = optionalRawText("guardToken"),
                    guardObservationPlan = optionalRawObject("guardObservationPlan"),
                    scopeClaims = internalComplianceScopeClaims.filterNot { it == "type" }
                        .filter { key -> json.get(key) != null }
                        .associateWith(::rawJsonText)
                        .toImmutableMap(),
                )
            },
        )
    }

    override suspend fun complianceStatus(): ComplianceStatus =
        parseComplianceStatus(requireComplianceSuccess(authGet("/api/compliance/status")))

    /**
     * The raw response goes to the parser without requireComplianceSuccess, so error statuses are
     * handled by the parser.
     */
    internal suspend fun guestIdentityStatus(): ComplianceIdentityStatus =
        parseGuestIdentityStatus(authGet("/api/compliance/status"))
}
