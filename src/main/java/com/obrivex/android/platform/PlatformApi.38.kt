package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.http.Url
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

class PlatformApi(
  private val authStore: AuthStore,
) : ComplianceApi {

  /**
   * Resumable media upload: recovers an earlier upload, authorises and sends the file,
   * then polls the asset until its checks finish. Public content additionally waits for
   * the content review and yields the media URL.
   */
  private suspend fun uploadCheckedMedia(
    file: CommunityMediaFile,
    existingAssetId: String,
    privateMessage: Boolean,
    onAsset: (String) -> Unit,
    onProgress: (Int, String) -> Unit,
    checkpoint: CommentImageTransfer?,
    workPurpose: String?,
  ): String {
    // Every checkSession call in this method is passed this one value, captured before any
    // request.
    val version = authStore.accountVersion
    cred() ?: error("请先登录")
    var assetId = existingAssetId
    if (assetId.isBlank() && checkpoint?.assetId?.isNotBlank() == true) {
      onProgress(100, "恢复上传记录中")
      val checkpointId = checkpoint!!.assetId
      val completed = retryMediaRequest(onProgress) { authPost("/api/assets/complete", JsonValue.obj(mapOf("assetId" to JsonValue.str(checkpointId)))) }
      checkSession(version)
      if (completed.ok) {
        assetId = checkpointId
        onAsset(assetId)
      } else {
        val message = completed.body["message"]?.stringValue.orEmpty()
        // A 400 saying the file never reached storage falls through to a fresh upload.
        if (completed.status != 400 || (!message.contains("请先上传文件") && !message.contains("OSS 中未找到已上传文件"))) requireSuccess(completed, "无法恢复上传记录")
      }
    }
    if (assetId.isBlank()) {
      // A checkpointed asset whose recovery fell through reuses its proxy-upload path, so no new
      // authorization is requested for it.
      val authorization = checkpoint?.assetId?.takeUnless { it.isBlank() }?.let { checkpointId ->
        JsonValue.obj(
          mapOf(
            "assetId" to JsonValue.str(checkpointId),
            "uploadUrl" to JsonValue.str("/api/assets/proxy-upload/$checkpointId"),
            "method" to JsonValue.str("PUT"),
          ),
        )
      } ?: run {
        val response = retryMediaRequest(onProgress) {
          uploadAuthorize(file, workPurpose, privateMessage)
        }
        requireSuccess(response, "媒体上传授权失败").data
      }
      checkSession(version)
      assetId = text(authorization, "assetId")
      val uploadUrl = text(authorization, "uploadUrl")
      val method = text(authorization, "method").ifBlank { "PUT" }
      if (assetId.isBlank() || uploadUrl.isBlank() || method != "PUT") error("媒体上传授权异常")
      // The asset id is stored before sending, so an interrupted transfer can be recovered through
      // the complete call next time.
      checkpoint?.apply { this.assetId = assetId; this.checkpoint() }
      // A path starting with "//" is host-relative, so it is not accepted as a local path;
      // absolute URLs must be https without user info.
      val prefixed = uploadUrl.startsWith("/") && !uploadUrl.startsWith("//")
      val absoluteValid = runCatching { val parsed = Url(uploadUrl); parsed.protocol.name == "https" && parsed.user == null && parsed.password == null }.getOrDefault(false)
      if (!prefixed && !absoluteValid) error("上传地址无效")
      val headers = stringMap(authorization, "headers")
      val upload = retryMediaRequest(onProgress) { putMedia(file, uploadUrl, headers, prefixed, onProgress) }
      requireSuccess(upload, "媒体上传失败")
      checkSession(version)
      onAsset(assetId)
    }
    // A resumed asset skips this step; the status loop may confirm it once if it still reports
    // pending.
    if (existingAssetId.isBlank()) confirmUpload(onProgress, assetId, version)
    // Only a resumed asset may redo the upload confirmation, and only once.
    var confirmRetryUsed = existingAssetId.isBlank()
    var needsReview = false
    // 120 polls with a 2-second wait cover about four minutes of scanning. Every other status
    // returns, throws or leaves the loop.
    for (attempt in 0 until 120) {
      checkSession(version)
      val record = try {
        val metadata = retryMediaRequest(onProgress) { assetMetadata(assetId) }
        requireSuccess(metadata, "无法查询文件处理进度").data
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw IllegalStateException("暂时无法确认文件处理进度，文件已保留，请稍后重试", e)
      }
      checkSession(version)
      when (text(record, "status").uppercase()) {
        "UPLOADED", "SCANNING", "SCAN_PENDING" -> {
          onProgress(100, "文件检查中")
          delay(2000)
        }

        "SCAN_FAILED" -> error("文件扫描服务暂时不可用，图片已保留，请稍后重试")
        "PENDING_UPLOAD", "MOCK_UPLOADED" ->
          if (confirmRetryUsed) error("上传确认尚未完成，文件已保留，请稍后重试") else {
            confirmRetryUsed = true
            confirmUpload(onProgress, assetId, version)
          }

        "BLOCKED" -> throw IllegalArgumentException(text(record, "rejectionReason").ifBlank { "文件安全检查未通过，请更换文件" })
        "SAFE", "APPROVED" -> {
          // Public content without a work purpose still has to pass the content review.
          if (!privateMessage && workPurpose == null) {
            needsReview = true
            break
          }
          val objectKey = text(record, "objectKey")
          if (objectKey.isBlank()) error("附件引用尚未就绪，请重试")
          return objectKey
        }

        else -> error("文件处理状态尚未确认，图片已保留，请稍后重试")
      }
    }
    // This is reached only when all polls still reported a scanning status.
    if (!needsReview) error("文件仍在检查中，图片已保留，可稍后继续检查")
    onProgress(100, "内容审核中")
    repeat(120) {
      checkSession(version)
      val result = retryMediaRequest(onProgress) { publicMediaReview(assetId) }
      val reviewData = requireSuccess(result, "媒体处理失败").data
      checkSession(version)
      // Any other status keeps polling.
      when (text(reviewData, "status")) {
        "APPROVED" -> return text(reviewData, "url").ifBlank { error("媒体地址尚未就绪，请重试") }.let { absUrl(it) }
        "REVIEW_REQUIRED" -> error("图片已上传，正在等待人工复核，可稍后查看结果")
        "BLOCKED" -> throw IllegalArgumentException(text(reviewData, "message").ifBlank { "媒体未通过内容审核，请更换文件" })
      }
      val seconds = long(reviewData, "retryAfterSeconds")
      // The server hint is clamped to 2–30 seconds, so 60 waits 30 s and 1 waits 2 s. A missing or
      // zero value waits 5 s.
      delay(if (seconds > 0) seconds.coerceIn(2, 30) * 1000 else 5_000)
    }
    error("媒体仍在处理中，可稍后重试")
  }
}
