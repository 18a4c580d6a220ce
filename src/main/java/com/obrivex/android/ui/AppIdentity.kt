/*
 * Defines the app's identity record and two helpers. `androidFilingNumber` returns the filing text
 * only for a release build with one specific package name and certificate digest, compared
 * case-insensitively, and returns null otherwise.
 */
package com.obrivex.android.ui

import java.util.Locale

/** Application identity and API origin. */
data class AppIdentity(
    val name: String,
    val versionName: String,
    val versionCode: Int,
    val packageName: String,
    val certificateMd5: String,
    val apiOrigin: String,
    val filingNumber: String?,
)

// The filing number is only shown for the release package signed with the expected certificate.
fun androidFilingNumber(packageName: String, certificateMd5: String, release: Boolean): String? = if (release && packageName == "com.zhutian.qingwu" && certificateMd5.equals("58e22b30094e6d476cfca6cf9d3c7de8", ignoreCase = true)) "蜀ICP备2026012616号-7A" else null

/**
 * Scans at most eight links of the cause chain using lowercased class names and messages. The
 * certificate check comes first, then DNS, timeout and connect, for example
 * "sockettimeoutexception" matches timeout.
 */
fun connectionFailureMessage(error: Throwable, fallback: String): String {
	val chain = generateSequence(error) { it.cause }.take(8).toList()
	val types = chain.joinToString(" ") { it::class.simpleName.orEmpty() }.lowercase(Locale.ROOT)
	val text = chain.joinToString(" ") { it.message.orEmpty() }.lowercase(Locale.ROOT)
	return if ("ssl" in types || "certpath" in types || "certificate" in types || "trust anchor for certification path" in text) "无法验证服务器 HTTPS 证书（TLS_CERTIFICATE）。请检查系统时间并尝试切换网络；若仍失败，请联系客服。" else when {
		"unknownhost" in types -> "无法解析服务器地址（DNS）。请检查网络后重试。"
		"timeout" in types -> "连接服务器超时，请稍后重试。"
		"connectexception" in types -> "暂时无法连接服务器，请检查网络后重试。"
		else -> error.message?.takeIf(String::isNotBlank) ?: fallback
	}
}
