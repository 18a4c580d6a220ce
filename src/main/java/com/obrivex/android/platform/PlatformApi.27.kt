package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter

class PlatformApi(val config: PlatformConfig, private val authStore: AuthStore) : ComplianceApi {
    private val stateSync = authStore.stateSyncBarrier()
    private val listingWireMapper = ListingWireMapper(absUrl = ::absUrl)

    override suspend fun submitComplianceIdentity(input: ComplianceIdentityInput): ComplianceStatus {
        val response = authPost("/api/compliance/identity", input.body())
        return parseComplianceStatus(requireComplianceSuccess(response))
    }

    override suspend fun heartbeatComplianceSession(id: String): ComplianceHeartbeat {
        val response = runtimeSessionPost(
            "/api/compliance/sessions/${id.encodeURLParameter()}/heartbeat",
            JsonValue.obj(emptyMap()),
        )
        return parseComplianceHeartbeat(requireComplianceSuccess(response))
    }

    override suspend fun closeComplianceSession(id: String) {
        requireSuccess(
            runtimeSessionPost(
                "/api/compliance/sessions/${id.encodeURLParameter()}/close",
                JsonValue.obj(emptyMap()),
            ),
            "健康游戏会话关闭失败",
        )
    }

    fun parseListing(value: JsonValue): AppListing = listingWireMapper.parseListing(value)

    // In internal QA builds, public site URLs are routed through the configured gateway.
    private fun qaPublicUrl(url: String): String {
        if (!isInternalQaBuild()) return url
        val parsed = runCatching { Url(url) }.getOrNull() ?: return url
        // Any other scheme or host is returned unchanged.
        if (
            !parsed.protocol.name.equals("https", ignoreCase = true) ||
            parsed.host.lowercase() !in setOf("gateway.example", "www.gateway.example")
        ) return url
        val path = parsed.encodedPath
        if (
            !path.startsWith("/api/public/assets/") &&
            !path.startsWith("/api/apps/") &&
            !isPublicWorkDownloadPath(path)
        ) return url
        return buildString {
            append(config.gw)
            append(path)
            parsed.encodedQuery.takeIf(String::isNotBlank)?.let {
                append('?')
                append(it)
            }
            parsed.encodedFragment.takeIf(String::isNotBlank)?.let {
                append('#')
                append(it)
            }
        }
    }

    /**
     * An empty input gives "". A path without a leading slash gets one added, so "a/b" becomes
     * config.gw + "/a/b".
     */
    fun absUrl(u: String): String = when {
        u.isEmpty() -> ""
        u.startsWith("https://") || u.startsWith("http://") -> qaPublicUrl(u)
        u.startsWith("/") -> config.gw + u
        else -> config.gw + "/" + u
    }

    /**
     * Every rejected input yields "", never an exception.
     */
    fun publicWorkDownloadUrl(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("/")) {
            // Query and fragment are dropped before matching, so "/path?x=1" is judged on "/path"
            // alone but passed to absUrl whole.
            val path = value.substringBefore('?').substringBefore('#')
            return if (isPublicWorkDownloadPath(path)) absUrl(value) else ""
        }
        val parsed = runCatching { Url(value) }.getOrNull() ?: return ""
        if (
            !parsed.protocol.name.equals("https", ignoreCase = true) ||
            !isPublicWorkDownloadPath(parsed.encodedPath)
        ) return ""
        val host = parsed.host.lowercase()
        // The gateway host from config.gw is trusted too. If config.gw does not parse, the set
        // holds null, which never equals a parsed host, so only the two fixed hosts pass.
        val trustedHosts = setOf(
            "gateway.example",
            "www.gateway.example",
            runCatching { Url(config.gw).host.lowercase() }.getOrNull(),
        )
        return if (host in trustedHosts) qaPublicUrl(value) else ""
    }

    private fun isPublicWorkDownloadPath(path: String): Boolean =
        PUBLIC_WORK_DOWNLOAD_PATH.matches(path)

    private fun parseAppVersionRecord(value: JsonValue): AppVersionRecord =
        listingWireMapper.parseAppVersionRecord(value)

    suspend fun requestApkDownload(id: String): String {
        check(authStore.isLoggedIn() && !authStore.isLoginPending()) { "请先登录后下载" }
        val data = requireSuccess(
            runtimeSessionPost(
                "/api/apps/${id.encodeURLParameter()}/download?source=false&platform=APK",
                JsonValue.obj(emptyMap()),
            ),
            "暂时无法下载，请重试",
        ).data
        check(data.text("kind") == "APK") { "服务返回的文件不是 Android 安装包" }
        val url = data.text("url")
        val parsed = runCatching { Url(url) }.getOrNull()
        // The URL must use https, have a host, carry no user or password, and have no fragment.
        // The unparsed string is what gets returned.
        check(
            parsed != null &&
                parsed.protocol.name == "https" &&
                parsed.host.isNotBlank() &&
                parsed.user == null &&
                parsed.password == null &&
                parsed.fragment.isEmpty(),
        ) { "下载地址无效，请重试" }
        return url
    }

    /**
     * The pending-login check runs inside the stateSync write, so it is judged in the same section
     * as the request.
     */
    suspend fun recordWorkView(id: String): Long = stateSync.write {
        check(!authStore.isLoginPending()) { "\u767b\u5f55\u5c1a\u672a\u5b8c\u6210" }
        val response = runtimeSessionPost(
            "/api/apps/${id.encodeURLParameter()}/view",
            JsonValue.obj(emptyMap()),
        )
        requireSuccess(response, "浏览记录暂未确认").data.workMetricCount("viewCount")
    }

    suspend fun workVotes(id: String): WorkVoteState =
        parseWorkVote(requireSuccess(
            authGet("/api/public/apps/${id.encodeURLParameter()}/votes"),
            "投票服务暂不可用",
        ).data)

    suspend fun voteWork(id: String, choice: String, active: Boolean = true): WorkVoteState {
        // Only "GOLD" and "DIRT" are accepted. Anything else throws IllegalArgumentException
        // before any request is sent.
        require(choice == "GOLD" || choice == "DIRT")
        val response = authPut(
            "/api/apps/${id.encodeURLParameter()}/vote",
            JsonValue.obj(
                mapOf(
                    "choice" to JsonValue.str(choice),
                    "active" to JsonValue.bool(active),
                ),
            ),
        )
        val state = parseWorkVote(requireSuccess(response, "投票服务暂不可用").data)
        // A vote counts as confirmed only if the returned state agrees. When active, the choice
        // must match; when withdrawn, it must differ.
        check(if (active) state.choice == choice else state.choice != choice) {
            "投票结果未确认，请刷新"
        }
        return state
    }

}
