package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

class PlatformApi : ComplianceApi {
    suspend fun workMediaPreviewUrls(references: List<String>): Map<String, String> {
        // Preview URLs are requested for at most 50 distinct references.
        val response = authPost(
            "/api/assets/urls",
            JsonValue.obj("objectKeys" to JsonValue.arr(references.distinct().take(50).map { JsonValue.str(it) })),
        )
        // References whose value is null or blank are dropped, so the map may hold fewer keys than
        // were requested; kept values go through absUrl.
        return requireSuccess(response, "素材预览加载失败").data.objectValue.orEmpty().mapNotNull { (reference, value) ->
            value.stringValue?.takeIf { it.isNotBlank() }?.let { reference to absUrl(it) }
        }.toMap()
    }

    suspend fun uploadWorkMedia(
        file: CommunityMediaFile,
        purpose: String,
        onProgress: (Int, String) -> Unit,
    ): String {
        require(purpose in setOf("APP_ICON", "APP_COVER", "APP_SCREENSHOT", "APP_VIDEO", "APP_VIDEO_POSTER")) { "素材类型不正确" }
        // Only APP_VIDEO counts as video; APP_VIDEO_POSTER is checked as an image.
        val isVideo = purpose == "APP_VIDEO"
        // Empty files are rejected. Limits are 20 × 1024 × 1024 = 20,971,520 bytes for images and
        // 314,572,800 bytes for video.
        require(file.size > 0 && file.size <= (if (isVideo) 300L else 20L) * 1024 * 1024 &&
            file.mime.startsWith(if (isVideo) "video/" else "image/")) { "请选择符合格式与大小限制的素材（图片 20 MB，视频 300 MB）" }
        // An empty asset id is passed, and asset callbacks are ignored.
        return uploadCheckedMedia(file, "", false, onAsset = {}, onProgress = onProgress, purpose = purpose)
    }
    suspend fun uploadCommunityMedia(
        file: CommunityMediaFile,
        existingAssetId: String = "",
        onAsset: (String) -> Unit,
        onProgress: (Int, String) -> Unit,
    ): String {
        validationError(file)?.let { throw IllegalArgumentException(it) }
        return uploadCheckedMedia(file, existingAssetId, false, onAsset = onAsset, onProgress = onProgress)
    }

    /** Uploads a direct message attachment after validating it. */
    suspend fun uploadDirectMessageAttachment(
        file: CommunityMediaFile,
        existingAssetId: String = "",
        onAsset: (String) -> Unit,
    ): String {
        validateDirectMessageAttachment(file)?.let { throw IllegalArgumentException(it) }
        // Progress is discarded for direct message attachments.
        return uploadCheckedMedia(
            file,
            existingAssetId,
            isDirectMessageAttachment = true,
            onAsset = onAsset,
            onProgress = { _, _ -> },
        )
    }

}
