package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import java.util.concurrent.CancellationException

class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {

    suspend fun uploadProfileMedia(
        kind: String,
        bytes: ByteArray,
        contentType: String,
        onStage: (String) -> Unit,
    ): ProfileMediaUpdateResult {
        // Aborts the upload when the signed-in account changed while it was running.
        fun checkSession(expectedVersion: Long) {
            // This throws CancellationException, so a coroutine caller sees it as cancellation
            // rather than as an upload error.
            if (authStore.accountVersion != expectedVersion) throw CancellationException("登录状态已变化")
        }

        // Snapshot the account version before any network call, so that every later checkSession
        // can detect a sign-in change made while this upload was running.
        val expectedVersion = authStore.accountVersion
        val purpose = kind.trim().uppercase()
        require(purpose == "AVATAR" || purpose == "BANNER") { "不支持的个人资料图片类型" }
        // Drops parameters, so "image/JPEG; q=1" becomes "image/jpeg".
        val normalizedType = contentType.substringBefore(';').trim().lowercase()
        require(normalizedType == "image/png" || normalizedType == "image/jpeg") { "请选择 PNG 或 JPEG 图片" }
        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes for AVATAR and 10,485,760 bytes for
        // BANNER.
        val maxBytes = if (purpose == "AVATAR") 5 * 1024 * 1024 else 10 * 1024 * 1024
        require(bytes.isNotEmpty()) { "图片文件为空" }
        require(bytes.size <= maxBytes) { if (purpose == "AVATAR") "头像不能超过 5MB" else "横幅不能超过 10MB" }
        val extension = if (normalizedType == "image/png") "png" else "jpg"
        onStage("正在准备上传")
        val presignData = runCatching {
            requireSuccess(
                authPost(
                    "/api/assets/presign",
                    JsonValue.obj(
                        mapOf(
                            "filename" to JsonValue.str("${purpose.lowercase()}.$extension"),
                            "contentType" to JsonValue.str(normalizedType),
                            "sizeBytes" to JsonValue.int(bytes.size),
                            "purpose" to JsonValue.str(purpose),
                        ),
                    ),
                ),
                "图片上传授权失败",
            ).data
        }.getOrElse { error ->
            if (purpose == "BANNER" && (error.message ?: "").contains("不支持的文件用途")) {
                // Only a BANNER presign rejected with this server message is reworded; every other
                // failure is rethrown unchanged.
                throw RuntimeException("线上服务暂未开放横图上传，请更新服务器后再试")
            }
            throw error
        }
        val assetId = presignData.text("assetId", "asset_id")
        val uploadUrl = presignData.text("uploadUrl", "upload_url")
        if (assetId.isBlank() || uploadUrl.isBlank()) throw RuntimeException("图片上传授权异常")
        val uploadHeaders = presignData.stringMap("headers")
        // A blank method defaults to PUT, and any other method is refused before upload.
        val uploadMethod = presignData.text("method").ifBlank { "PUT" }.uppercase()
        if (uploadMethod != "PUT") throw RuntimeException("图片上传方式暂不支持")
        checkSession(expectedVersion)
        onStage("正在上传图片")
        // Relative upload paths go through authPutBytes, while absolute URLs go to gw.putBytes
        // with only the presigned headers.
        val upload = if (uploadUrl.startsWith("/")) {
            authPutBytes(uploadUrl, bytes, normalizedType, uploadHeaders)
        } else {
            gw.putBytes(uploadUrl, bytes, normalizedType, uploadHeaders)
        }
        if (!upload.ok) throw RuntimeException(errorMessage(upload, "图片上传失败"))
        checkSession(expectedVersion)
        onStage("正在提交审核")
        val complete = authPost("/api/assets/complete", JsonValue.obj(mapOf("assetId" to JsonValue.str(assetId))))
        val assetData = requireSuccess(complete, "图片上传完成确认失败").data
        checkSession(expectedVersion)
        val assetStatus = assetData.text("status").uppercase()
        // Only these two statuses abort, and the server's reason is preferred. Any other status,
        // including pending ones, goes on to the profile update.
        if (assetStatus == "BLOCKED" || assetStatus == "SCAN_FAILED") {
            val reason = assetData.text("rejectionReason")
            throw RuntimeException(reason.ifBlank { "图片检查未通过" })
        }
        val objectKey = assetData.text("objectKey", "object_key")
        if (objectKey.isBlank()) throw RuntimeException("图片上传结果异常")
        val profile = if (purpose == "BANNER") {
            updateProfile(bannerObjectKey = objectKey, expectedVersion = expectedVersion)
        } else {
            updateProfile(avatarObjectKey = objectKey, expectedVersion = expectedVersion)
        }
        checkSession(expectedVersion)
        val mediaUrl = if (purpose == "AVATAR") {
            profile.text("avatarUrl", "avatar_url")
        } else {
            profile.text("bannerUrl", "banner_url")
        }
        val profileStatus = profile.text("profileModerationStatus", "profile_moderation_status").uppercase()
        return ProfileMediaUpdateResult(
            assetId = assetData.text("id").ifBlank { assetId },
            purpose = purpose,
            status = when (profileStatus) {
                "PENDING_REVIEW" -> "MANUAL_REVIEW"
                else -> profileStatus.ifBlank { assetData.text("status") }
            },
            imageUrl = absUrl(mediaUrl),
            rejectionReason = assetData.text("rejectionReason", "rejection_reason"),
        )
    }

    suspend fun selectOfficialProfileBanner(id: String): ProfileMediaUpdateResult {
        val response = authPut("/api/me/banner-preset", JsonValue.obj(mapOf("id" to JsonValue.str(id))))
        // 404 and 405 are checked before requireSuccess so that a missing endpoint gets its own
        // message.
        if (response.status == 404 || response.status == 405) {
            throw RuntimeException("线上服务尚未支持官方背景直接设置，请等待服务更新；原图已保留")
        }
        val data = requireSuccess(response, "官方背景设置失败").data
        val bannerUrl = data.text("bannerUrl")
        val expectedUrl = "/api/public/profile-banners/$id.png"
        // For id "x", the result must echo "x" and the banner URL
        // "/api/public/profile-banners/x.png".
        check(data.text("id") == id && bannerUrl == expectedUrl) { "官方背景设置结果异常" }
        return ProfileMediaUpdateResult(
            assetId = id,
            purpose = "BANNER",
            status = "APPROVED",
            imageUrl = absUrl(bannerUrl),
            rejectionReason = "OFFICIAL_PRESET",
        )
    }

}
