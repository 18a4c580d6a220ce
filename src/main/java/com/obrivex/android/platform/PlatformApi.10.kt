package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.encodeURLParameter
import java.util.Locale
import java.util.concurrent.CancellationException

class PlatformApi(
    @JvmField internal val gw: GatewayClient,
    private val authStore: AuthStore,
    private val stateSync: StateSyncBarrier,
) : ComplianceApi {

    /**
     * Any exception gives null, not false.
     */
    suspend fun checkCredential(credential: String): Boolean? = try {
        authGet("/api/me").ok
    } catch (e: Exception) {
        null
    }

    suspend fun fetchListingBySlug(slugOrId: String): AppListing {
        val response = gw.get("/api/apps/${slugOrId.trim().encodeURLParameter()}")
        return parseListing(requireSuccess(response, "作品加载失败").data)
    }

    suspend fun recordWorkShare(id: String): Long = stateSync.write {
        // Shares are refused while login is still in progress.
        if (authStore.isLoginPending()) error("登录尚未完成")
        val response = runtimeSessionPost("/api/apps/${id.encodeURLParameter()}/share", JsonValue.obj(emptyMap()))
        workMetricCount(requireSuccess(response, "分享记录同步失败").data, "count")
    }

    suspend fun fetchProfile(includePublicCounts: Boolean = true): UserProfile {
        val accountVersion = authStore.accountVersion
        val response = authGet("/api/me")
        // The account changed while the request was in flight.
        if (authStore.accountVersion != accountVersion) throw CancellationException("登录状态已变化")
        // An auth-style status logs the user out before requireSuccess throws for it.
        if (response.status in setOf(401, 403, 404)) authStore.logout()
        val own = requireSuccess(response, "用户资料加载失败").data
        val id = text(own, "id")
        // Public counts are optional: any failure in this second request leaves publicData null
        // instead of failing the whole profile, and the request is skipped when the own record has
        // no id.
        val publicData = if (includePublicCounts && id.isNotBlank()) runCatching {
            requireSuccess(gw.get("/api/public/users/${id.encodeURLParameter()}"), "公开资料加载失败").data
        }.getOrNull() else null
        return parseProfile(own, publicData)
    }

    suspend fun fetchPublicLegalDocument(type: String): PublicLegalDocument {
        // Locale.ROOT keeps uppercasing independent of the device locale, so " privacy" always
        // matches "PRIVACY".
        val documentType = type.trim().uppercase(Locale.ROOT)
        if (documentType !in setOf("TERMS", "PRIVACY", "CREATOR", "COMMUNITY", "HELP")) {
            throw RuntimeException("不支持的文档类型")
        }
        val response = gw.get("/api/public/legal-documents/${documentType.encodeURLParameter()}")
        return parsePublicLegalDocument(requireSuccess(response, "正式文本加载失败").data, documentType).also {
            // A successful response with a blank title or body still counts as a failure.
            if (it.title.isBlank() || it.contentHtml.isBlank()) throw RuntimeException("正式文本内容不完整")
        }
    }

    suspend fun legalConsentStatus(): LegalConsentStatus {
        val response = authGet("/api/me/legal-consents/status")
        return parseLegalConsentStatus(requireSuccess(response, "协议状态加载失败").data)
    }

    suspend fun acceptLegalConsents(documentIds: List<String>): LegalConsentStatus {
        // Input is trimmed, blanks are dropped and duplicates are removed, so [" a", "a", ""]
        // becomes ["a"]; an empty result throws before any request.
        val ids = documentIds.map(String::trim).filter(String::isNotBlank).distinct().ifEmpty {
            throw RuntimeException("没有需要确认的协议")
        }
        val response = authPost("/api/me/legal-consents", JsonValue.obj(mapOf(
            "documentIds" to JsonValue.arr(ids.map(JsonValue::str)),
            "accepted" to JsonValue.bool(true),
        )))
        return parseLegalConsentStatus(requireSuccess(response, "协议确认失败").data)
    }

    private fun parseLegalConsentStatus(data: JsonValue): LegalConsentStatus {
        val accepted = data.get("accepted")?.boolValue ?: throw RuntimeException("协议状态回执不完整，请重试")
        val missing = data.get("missing")?.arrayValue.orEmpty().map { parsePublicLegalDocument(it) }
        // Accepted receipts must list nothing missing; pending ones must list something.
        val acceptedShape = if (accepted) missing.isEmpty() else missing.isNotEmpty()
        // Every missing entry also needs id, type and version, so a receipt with any of them blank
        // is rejected.
        if (!(acceptedShape && missing.all { it.id.isNotBlank() && it.documentType.isNotBlank() && it.version.isNotBlank() })) {
            throw RuntimeException("协议版本回执不完整，请重试")
        }
        return LegalConsentStatus(
            accepted = accepted,
            required = data.get("required")?.arrayValue.orEmpty().map { parsePublicLegalDocument(it) },
            missing = missing,
        )
    }
}
