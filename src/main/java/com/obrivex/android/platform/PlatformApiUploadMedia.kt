/*
 * Sends a media file through gw.putMediaFile and reports progress as a whole percent, running
 * inside accountRequest with a token only when the upload URL is relative.
 */
package com.obrivex.android.platform

/**
 * Progress is bytes sent times 100 divided by file.size, truncated, so 512 of 2048 bytes reports
 * 25; when the maps are joined with +, a caller header whose key matches an auth header replaces
 * it.
 */
internal suspend fun PlatformApi.uploadMedia(
    relative: Boolean,
    uploadUrl: String,
    file: CommunityMediaFile,
    headers: Map<String, String>,
    onProgress: (Int, String) -> Unit,
): GwResponse = if (relative) accountRequest { token ->
    // Relative upload URLs are sent with the account's auth headers added.
    gw.putMediaFile(
        uploadUrl,
        file,
        gw.auth(token) + headers,
    ) { bytes -> onProgress((bytes * 100 / file.size).toInt(), "上传中") }
} else gw.putMediaFile(uploadUrl, file, headers) { bytes ->
    onProgress((bytes * 100 / file.size).toInt(), "上传中")
}
