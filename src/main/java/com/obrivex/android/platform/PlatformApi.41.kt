package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Anchored to match the whole path with exactly one id segment: "/api/apps/42/download" matches,
 * but "/api/apps/a/b/download" and anything with a query string do not.
 */
private val PUBLIC_WORK_DOWNLOAD_PATH = Regex("^/api/apps/[^/]+/download$")

internal fun parseCreatorStudioSummary(v: JsonValue): CreatorStudioSummary = CreatorStudioSummary(
    works = v.long("works"),
    plays = v.long("plays"),
    likes = v.long("likes"),
    deployments = v.long("deployments"),
    pendingReview = v.long("pendingReview", "pending_review"),
    orders = v.long("orders"),
)

/**
 * For each field the first key listed wins, so snake_case keys take priority over camelCase ones.
 */
internal fun parseCreatorWork(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorWork = CreatorWork(
    id = v.text("id"),
    title = v.text("title", "name"),
    description = v.text("description", "summary", "subtitle"),
    storeChannel = v.text("store_channel", "storeChannel", "target_device", "targetDevice").ifBlank { "APP" },
    categoryCode = v.text("category_code", "categoryCode", "category_id", "categoryId"),
    categoryName = v["category"]?.text("name").orEmpty().ifBlank {
        v.text("category", "category_name", "categoryName")
    },
    workType = v.text("work_type", "workType", "tech_stack", "techStack").ifBlank { "H5" },
    openSource = v.boolean("open_source", "openSource"),
    status = creatorStudioStatus(v.text("status")),
    runCount = v.long("runCount", "run_count", "play_count", "playCount"),
    likeCount = v.long("like_count", "likeCount"),
    favoriteCount = v.long("favorite_count", "favoriteCount"),
    coverUrl = absoluteUrl(v.text("release_cover_url", "cover_url", "coverUrl", "iconUrl", "cover_key", "coverKey")),
    latestReleaseId = v.long("latest_release_id", "latestReleaseId"),
    latestVersion = v.text("latest_version", "latestVersion"),
    latestReleaseStatus = creatorStudioStatus(
        v.text("latest_release_status", "latestReleaseStatus").ifBlank {
            // A blank release status falls back to the work's own status.
            v.text("status")
        }
    ),
    publishedVersion = v.text("published_version", "publishedVersion", "version"),
    auditJobStatus = creatorStudioStatus(v.text("audit_job_status", "auditJobStatus")),
    assuranceLevel = v.text("assurance_level", "auditAssuranceLevel"),
    finalDecision = creatorStudioStatus(v.text("final_decision", "auditDecision")),
    decisionReason = v.text("decision_reason", "audit_reason", "auditReason", "reject_reason", "rejectReason"),
    createdAt = v.text("created_at", "createdAt"),
    publishedAt = v.text("published_at", "publishedAt"),
)

// Known statuses are normalized with '-' mapped to '_'; anything else is only trimmed and upper-cased.
private fun creatorStudioStatus(raw: String): String {
    val normalized = raw.trim().uppercase().replace('-', '_')
    return when {
        normalized == "PENDING_SCAN" -> "PENDING_SCAN"
        normalized == "PENDING_REVIEW" -> "PENDING_REVIEW"
        normalized == "OFFLINE" -> "OFFLINE"
        normalized == "SCANNING" -> "SCANNING"
        normalized == "PUBLISHED" -> "PUBLISHED"
        normalized == "DRAFT" -> "DRAFT"
        normalized == "REJECTED" -> "REJECTED"
        normalized == "INFECTED" -> "INFECTED"
        else -> raw.trim().uppercase()
    }
}

internal fun parseCreatorRelease(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorRelease {
    // Only the first media entry with role COVER and status APPROVED supplies the cover. With
    // none, an empty string is passed to absoluteUrl.
    val approvedCover = v["media"]?.arrayValue.orEmpty().firstOrNull {
        it.text("role") == "COVER" && it.text("status") == "APPROVED"
    }
    return CreatorRelease(
        id = v.long("release_id", "releaseId", "id"),
        version = v.text("version_name", "versionName", "version"),
        changelog = v.text("release_notes", "releaseNotes", "changelog"),
        status = creatorStudioStatus(v.text("status")),
        auditJobStatus = creatorStudioStatus(v.text("audit_job_status", "auditJobStatus")),
        assuranceLevel = v.text("assurance_level", "auditAssuranceLevel"),
        finalDecision = creatorStudioStatus(v.text("final_decision", "finalDecision")),
        decisionReason = v.text("decision_reason", "decisionReason"),
        createdAt = v.text("created_at", "createdAt"),
        decidedAt = v.text("decided_at", "decidedAt"),
        publishedAt = v.text("published_at", "publishedAt"),
        coverUrl = absoluteUrl(approvedCover?.text("url").orEmpty()),
        artifacts = v["artifacts"]?.arrayValue.orEmpty().map {
            CreatorReleaseArtifact(
                kind = it.text("artifact_kind", "kind"),
                versionName = it.text("version_name", "versionName"),
                status = creatorStudioStatus(it.text("status", "scan_status", "scanStatus")),
                sizeBytes = it.long("file_size", "fileSize", "size_bytes", "sizeBytes"),
                sha256 = it.text("sha256"),
            )
        },
    )
}

internal fun parseCreatorWorkAudit(v: JsonValue): CreatorWorkAudit {
    // When "job" is absent, every job field is read from JsonValue.Null. The stages are still read
    // from the top level.
    val job = v["job"] ?: JsonValue.Null
    return CreatorWorkAudit(
        id = job.text("id", "jobId"),
        releaseId = job.long("release_id", "releaseId"),
        status = creatorStudioStatus(job.text("status")),
        attempts = job.long("attempts").toInt(),
        lastError = job.text("last_error", "lastError"),
        policyVersion = job.text("policy_version", "policyVersion"),
        assuranceLevel = job.text("assurance_level", "assuranceLevel"),
        finalDecision = creatorStudioStatus(job.text("final_decision", "finalDecision")),
        decisionReason = job.text("decision_reason", "decisionReason"),
        completedAt = job.text("completed_at", "completedAt"),
        stages = v["stages"]?.arrayValue.orEmpty().map {
            CreatorAuditStage(
                attempt = it.long("attempt").toInt(),
                stage = it.text("stage"),
                status = creatorStudioStatus(it.text("status")),
                riskScore = it["risk_score"]?.intValue?.toInt(),
                engine = it.text("engine"),
                engineVersion = it.text("engine_version", "engineVersion"),
                receiptVerified = it.boolean("receipt_verified", "receiptVerified"),
                durationMs = it.long("duration_ms", "durationMs"),
                createdAt = it.text("created_at", "createdAt"),
            )
        },
    )
}

internal fun parseCreatorDeployment(v: JsonValue, absoluteUrl: (String) -> String = { it }): CreatorDeployment =
    CreatorDeployment(
        id = v.long("id"),
        workId = v.long("work_id", "workId"),
        releaseId = v.long("release_id", "releaseId"),
        pendingReleaseId = v.long("pending_release_id", "pendingReleaseId"),
        planCode = v.text("plan_code", "planCode"),
        status = creatorStudioStatus(v.text("status")),
        domain = v.text("domain"),
        runtimeUrl = absoluteUrl(v.text("runtime_launch_url", "runtimeUrl")),
        cpuMillis = v.long("cpu_millis", "cpuMillis").toInt(),
        memoryMb = v.long("memory_mb", "memoryMb").toInt(),
        storageGb = v.long("storage_gb", "storageGb").toInt(),
        entitlementId = v.long("entitlement_id", "entitlementId"),
        createdAt = v.text("created_at", "createdAt"),
        deployedVersion = v.text("deployed_version", "deployedVersion"),
        latestVersion = v.text("latest_version", "latestVersion"),
        updateAvailable = v.boolean("update_available", "updateAvailable"),
    )

/**
 * Tries string, then integer, then double. A whole double prints without a fraction (12.0 gives
 * "12", 12.5 gives "12.5"). A missing value gives "0".
 */
private fun decimalText(value: JsonValue?): String {
    value?.stringValue?.let { return it }
    value?.intValue?.let { return it.toString() }
    value?.doubleValue?.let { number ->
        return if (number % 1.0 == 0.0) number.toLong().toString() else number.toString()
    }
    return "0"
}

private fun centsText(cents: Long): String {
    // Zero prints as "0", not "0.00".
    if (cents == 0L) return "0"
    val value = kotlin.math.abs(cents)
    val sign = if (cents < 0L) "-" else ""
    // The sign is kept apart and the remainder zero-padded: -105 gives "-1.05" and 7 gives "0.07".
    return "$sign${value / 100}.${(value % 100).toString().padStart(2, '0')}"
}

/**
 * A blank string becomes JSON null rather than an empty string.
 */
private fun nullableString(value: String): JsonValue = if (value.isBlank()) JsonValue.Null else JsonValue.str(value)

internal fun parseCommunityDeletion(value: JsonValue, expectedId: String, expectedStatus: String): CommunityDeletion {
    // The id may come back as a string or a number. A number is compared by its decimal text.
    val id = value["id"]?.stringValue ?: value["id"]?.intValue?.toString().orEmpty()
    val status = value["status"]?.stringValue.orEmpty().trim().uppercase()
    // The server must echo the requested id and status. expectedStatus must already be upper-case,
    // because the received status is trimmed and upper-cased.
    if (id != expectedId || status != expectedStatus) {
        throw RuntimeException("删除结果暂时无法确认，请刷新后重试")
    }
    return CommunityDeletion(id, status)
}

internal fun String.displayTime(): String = formatContentTime(this)

internal fun parseAccountDeletionStatus(value: JsonValue): String {
    val status = value["status"]?.stringValue.orEmpty()
    // The id must be a non-blank string. The status is matched case-sensitively.
    if (value["id"]?.stringValue.isNullOrBlank() || status !in setOf("PROCESSING", "COMPLETED")) {
        throw RuntimeException("服务端尚未确认永久注销，请勿重复操作，请查询账号状态")
    }
    return status
}

private fun mobileIdempotencyKey(scope: String): String {
    // Twelve random lowercase hex digits. The key has the form "scope-<epoch millis>-<nonce>".
    val nonce = buildString(12) {
        repeat(12) { append(Random.nextInt(16).toString(16)) }
    }
    return "$scope-${nowEpochMillis()}-$nonce"
}

internal fun GwResponse.errorMessage(fallback: String): String =
    body["message"]?.stringValue
        ?: body["detail"]?.stringValue
        ?: body["error"]?.stringValue
        ?: fallback

// Retries timeouts, 408/429 and 5xx responses up to two times, waiting a little longer before each retry.
internal suspend fun retryMediaRequest(
    onProgress: (Int, String) -> Unit,
    operation: suspend () -> GwResponse,
): GwResponse {
    // Three attempts in total: the first, then one after 1 s and one after 2 s. Each delay is
    // indexed by the attempt that just failed.
    val delays = longArrayOf(1_000L, 2_000L)
    repeat(delays.size + 1) { attempt ->
        try {
            val response = operation()
            // Only 408, 429 and 5xx count as transient. Any other status, including other 4xx, is
            // returned at once without a retry.
            if (response.status !in setOf(408, 429) && response.status < 500) return response
            // On the last attempt a still-failing response is returned to the caller, not thrown.
            if (attempt == delays.size) return response
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only I/O errors and request timeouts are retried. Any other exception is rethrown on
            // the first attempt.
            val retryable = cause is IOException || cause is HttpRequestTimeoutException
            if (!retryable || attempt == delays.size) throw cause
        }
        // Shows 1/2 before the second attempt and 2/2 before the third.
        onProgress(100, "连接暂时中断，正在重试（${attempt + 1}/${delays.size}）")
        delay(delays[attempt])
    }
    error("暂时无法连接，图片已保留，请稍后继续处理")
}
