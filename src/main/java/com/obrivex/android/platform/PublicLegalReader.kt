/*
 * Fetches one published legal document without credentials and validates it.
 * readPublishedLegalDocument normalizes the type, requests it with a one-off client and hands the
 * status and body to decodePublishedLegalDocument, which checks the status and the envelope,
 * unwraps data and builds the document. The client is closed in finally after both success and
 * failure.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText

// 该只读阅读器不会携带私有凭证，每次读取使用独立的 HTTP 客户端。
val publishedDocumentTypes = setOf("TERMS", "PRIVACY", "CREATOR", "COMMUNITY", "HELP")

/** 匿名读取已发布正式文本；调用方必须提供窄类型并处理有限错误。 */
suspend fun readPublishedLegalDocument(type: String): PublicLegalDocument {
    // " terms " becomes "TERMS"; any other value throws before a client is built.
    val requestedType = type.trim().uppercase()
    require(requestedType in publishedDocumentTypes) { "不支持的文档类型" }
    val client = platformHttpClient {
        // Error statuses return normally, so the decoder reports them with its own message.
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 20_000
        }
    }
    try {
        val response = client.get("$DEFAULT_GATEWAY/api/public/legal-documents/$requestedType") {
            header("Cache-Control", "no-cache")
        }
        return decodePublishedLegalDocument(
            status = response.status.value,
            body = response.bodyAsText(),
            type = requestedType
        )
    } finally {
        client.close()
    }
}

fun decodePublishedLegalDocument(
    status: Int,
    body: String,
    type: String
): PublicLegalDocument {
    require(type in publishedDocumentTypes) { "不支持的文档类型" }
    // 正式正文必须由 HTTP 状态和 envelope 共同证明成功。
    var json = JsonValue.parseLenient(body) ?: error("正式文本响应无效")
    val responseCode = json["code"]?.stringValue
    // A missing success or code field does not fail; only success set to false, or a code other
    // than "0", does.
    if (status !in 200..299 || json["success"]?.boolValue == false ||
        (responseCode != null && responseCode != "0")
    ) error("正式文本加载失败，请稍后重试")
    json = json["data"] ?: json
    // An absent or blank type falls back to the requested one.
    val documentType = text(json, "documentType", "document_type").ifBlank { type }
    val document = PublicLegalDocument(
        id = text(json, "id"),
        documentType = documentType,
        title = text(json, "title"),
        version = text(json, "version"),
        contentHtml = text(json, "contentHtml", "content_html"),
        requiresConsent = boolean(json, "requiresConsent", "requires_consent"),
        publishedAt = text(json, "publishedAt", "published_at"),
        contentHash = text(json, "contentHash", "content_hash")
    )
    // A mismatched type, for example PRIVACY returned for a TERMS request, fails here.
    check(document.documentType == type && document.title.isNotBlank() &&
        document.contentHtml.isNotBlank()
    ) { "正式文本内容不完整或类型不匹配" }
    return document
}
