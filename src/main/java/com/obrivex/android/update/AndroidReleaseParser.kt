/*
 * Turns the release endpoint's JSON envelope into an AndroidReleaseInfo and resolves the APK link
 * against the API base.
 */
package com.obrivex.android.update

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object AndroidReleaseParser {
    fun parse(payload: String): AndroidReleaseInfo {
        val response = JSONObject(payload)
        // A missing or false success flag throws with the server's message. A missing data object
        // makes getJSONObject throw.
        if (!response.optBoolean("success")) {
            throw IllegalArgumentException(response.optString("message", "版本服务响应异常"))
        }
        val data = response.getJSONObject("data")
        return AndroidReleaseInfo(
            enabled = data.optBoolean("enabled"),
            latestVersionCode = data.optInt("latestVersionCode"),
            latestVersionName = data.optString("latestVersionName"),
            minimumSupportedVersionCode = data.optInt("minimumSupportedVersionCode", 1),
            forceUpdate = data.optBoolean("forceUpdate"),
            autoDownload = data.optBoolean("autoDownload"),
            releaseNotes = data.optString("releaseNotes"),
            downloadUrl = data.optString("downloadUrl"),
            apkSizeBytes = data.optLong("apkSizeBytes"),
            sha256 = data.optString("sha256").lowercase(Locale.ROOT),
        )
    }

    fun resolveDownloadUrl(
        apiBase: String,
        downloadUrl: String,
    ): String {
        // Exactly one trailing slash lets a relative link like files/app.apk resolve below the
        // base path. A leading slash or an absolute URL replaces it, and unparsable input throws.
        val base = apiBase.trimEnd('/').plus("/").toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Wovoon API 地址无效")
        return base.resolve(downloadUrl)?.toString() ?: throw IllegalArgumentException("APK 下载地址无效")
    }
}
