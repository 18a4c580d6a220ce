package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class PlatformApi(
    internal val gw: GatewayClient,
    private val authStore: AuthStore,
) : ComplianceApi {
    /**
     * Anchored, and stops at whitespace or ')', so a URL with trailing text is rejected.
     */
    private val communityImageUrlPattern = Regex("^https://[^\\s)]+$")
    private val communityHtmlImagePattern = Regex("(?i)<img\\b[^>]*\\ssrc=['\"]([^'\"]+)['\"][^>]*>")
    private val communityMarkdownImagePattern = Regex("!\\[[^\\]]*]\\(((?:https://)[^)]+)\\)")

    private fun checkSession(generation: Long) {
        // Any change to the account version since the upload started cancels it, not only a
        // sign-out.
        if (authStore.accountVersion != generation) throw CancellationException("账号已切换")
    }

    private suspend fun confirmUpload(
        onProgress: (Int, String) -> Unit,
        reportUrl: Ref.ObjectRef<String>,
        generation: Long,
    ) {
        onProgress(100, "确认上传中")
        try {
            val confirmed = retryMediaRequest(onProgress) { confirmUploadRequest(reportUrl.element) }
            requireSuccess(confirmed, "上传确认失败")
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // generic catch or coroutine cancellation would be swallowed.
            throw e
        } catch (e: Exception) {
            // 确认失败不中断上传流程，只在账号切换时取消。
        }
        // Runs even when confirmation failed, so a switched account still aborts the upload here.
        checkSession(generation)
    }

    private fun communityImageUrls(data: JsonValue): List<String> {
        val content = data.text("contentHtml", "content", "body", "markdown")
        val htmlImages = communityHtmlImagePattern.findAll(content).map { it.groupValues[1] }.toList()
        // Markdown images are read only when the content has no HTML img tag at all.
        val images = htmlImages.ifEmpty { communityMarkdownImagePattern.findAll(content).map { it.groupValues[1] }.toList() }
        // Filtering comes before absUrl, so only absolute https URLs survive. Distinct runs after
        // unescaping, so "a?x=1&amp;y=2" and "a?x=1&y=2" collapse into one. At most three images
        // are kept.
        return images
            .filter { communityImageUrlPattern.matches(it) }
            .map { absUrl(it.replace("&amp;", "&")) }
            .distinct()
            .take(3)
    }

    private fun parseCommunityComment(item: JsonValue): CommunityComment =
        CommunityComment(
            id = item.text("id"),
            content = item.text("content"),
            author = parseCommunityAuthor(item),
            moderationStatus = CommunityModerationStatus.fromWire(item.text("status")),
            createdAt = displayTime(item.text("createdAt", "created_at")),
            parentId = item.text("parentId", "parent_id"),
            rootId = item.text("parentId", "rootId", "root_id"),
            replyToName = item.text("replyToName", "reply_to_nickname"),
            false,
            false,
            images = item["images"]?.arrayValue.orEmpty().mapNotNull { it.stringValue?.let(::absUrl) },
            likeCount = item.long("likeCount", "like_count"),
            likedByMe = item["likedByMe"]?.boolValue ?: item["liked_by_me"]?.boolValue,
            rawCreatedAt = item.text("createdAt", "created_at"),
        )

    private fun parseCommunitySubmission(data: JsonValue): CommunitySubmission =
        CommunitySubmission(
            postId = data.text("id"),
            moderationStatus = CommunityModerationStatus.fromWire(data.text("status")),
            riskScore = (data["riskScore"]?.intValue ?: data["risk_score"]?.intValue)?.toInt(),
            duplicate = data.boolean("duplicate"),
            contentRevision = data["contentRevision"]?.intValue,
        )

    suspend fun listSku(): List<SkuItem> {
        val response = gw.get("/api/public/membership/plans")
        val data = requireSuccess(response, "套餐加载失败").data
        // Ids are 1-based list positions, and only the first plan is marked recommended.
        return data.arrayValue.orEmpty().mapIndexed { index, it ->
            val plan = it["plan"] ?: JsonValue.Null
            val version = it["version"] ?: JsonValue.Null
            val quota = it["entitlements"] ?: JsonValue.Null
            val priceCents = version.long("monthlyPriceCents", "monthly_price_cents")
            SkuItem(
                id = index + 1L,
                code = plan.text("code"),
                name = plan.text("name"),
                price = centsText(priceCents),
                priceCents = 0,
                badge = plan.text("badge"),
                subtitle = plan.text("description"),
                recommended = index == 0,
                trialDays = version.long("trialDays", "trial_days").toInt(),
                productKind = "MEMBERSHIP",
                billingCycle = "MONTHLY",
                sortOrder = plan.long("sortOrder", "sort_order").toInt(),
                currency = version.text("currency").ifBlank { "CNY" },
                cpuMillicores = quota.long("maxServiceCpuMillicores").toInt(),
                memoryMb = quota.long("maxServiceMemoryMb").toInt(),
                storageGb = quota.long("maxOwnerStorageGb").toInt(),
                trafficGb = quota.long("monthlyTrafficGb").toInt(),
            )
        }
    }

    suspend fun myReview(listingId: String): AppReview? = null

    data class GuestDevice(val id: String, val description: String, val current: Boolean)

    data class GuestPhoneOutcome(
        val state: String,
        val accountId: String,
        val session: PlatformAuthInfo?,
    )

    data class IdentityAccounts(
        val guestCount: Int,
        val guestLimit: Int,
        val subjectMaskedName: String?,
        val subjectMaskedNumber: String?,
        val bindings: List<IdentityBinding>,
    )
}
