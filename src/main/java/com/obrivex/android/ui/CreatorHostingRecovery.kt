/*
 * Sorts a hosting deployment row into a recovery key by comparing it with its work and with all
 * known deployments. It then looks up a template for that key under content's "recoveryTemplates"
 * and fills the template's placeholder tokens with values from the row and the work.
 * creatorHostingRecovery is the entry point: it calls creatorHostingRecoveryKey, which in some
 * branches calls creatorCanCreateHosting. A separate helper maps a publish error message to an
 * issue category by keyword.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue

internal val creatorHostingInFlight = setOf(
    "QUEUED",
    "PREPARING",
    "BUILDING",
    "SCANNING",
    "SBOM",
    "SIGNING",
    "DEPLOYING",
    "VERIFYING",
    "STARTING",
    "STOPPING",
)

/**
 * The first pattern that matches wins, so a message that matches both the hosting and the files
 * patterns returns "hosting".
 */
internal fun creatorPublishIssueKey(message: String): String = when {
    Regex("托管|部署").containsMatchIn(message) -> "hosting"
    Regex("撤回|审核中|正在审核").containsMatchIn(message) -> "review"
    message.contains("实名认证") -> "verification"
    Regex("版本号|版本.*高于|版本.*大于").containsMatchIn(message) -> "version"
    Regex("文件|素材|作品包|压缩|主图|视频|图标|源码").containsMatchIn(message) -> "files"
    else -> "unknown"
}

/**
 * True only for a WEB work that is PUBLISHED or DEPLOYING and has its binary package flag set. No
 * deployment of the same app id and version may be in flight or in RUNNING, DEGRADED, STOPPED or
 * BILLING_SUSPENDED. A FAILED or DELETED deployment of the current version does not block a new
 * one.
 */
internal fun creatorCanCreateHosting(work: JsonValue, deployments: List<JsonValue>): Boolean =
    work.text("appType") == "WEB" &&
        work.text("status") in setOf("PUBLISHED", "DEPLOYING") &&
        work.flag("binaryPackageAvailable") &&
        deployments.none {
            it.text("appId") == work.text("id") &&
                it.text("releaseVersion") == work.text("versionName") &&
                it.text("status") in creatorHostingInFlight + setOf(
                    "RUNNING",
                    "DEGRADED",
                    "STOPPED",
                    "BILLING_SUSPENDED",
                )
        }

internal fun creatorHostingRecoveryKey(
    row: JsonValue,
    work: JsonValue?,
    deployments: List<JsonValue>,
): String? {
    // Both a Kotlin null and a JSON null count as a missing work.
    if (work == null || work == JsonValue.Null) {
        return "missing-work"
    }
    val deploymentStatus = row.text("status")
    val workStatus = work.text("status")
    // Branch order matters. A DELETING or ARCHIVED work wins even over an in-flight deployment.
    // Any non-blank provider other than STATIC_OSS becomes "legacy" before versions are compared,
    // while a blank provider falls through.
    return when {
        workStatus in setOf("DELETING", "ARCHIVED") -> "deleting"
        deploymentStatus in creatorHostingInFlight -> "in-flight"
        row.text("provider").isNotBlank() &&
            row.text("provider") != "STATIC_OSS" -> "legacy"
        else -> {
            val sameVersion =
                row.text("releaseVersion") ==
                    work.text("versionName")
            // A HIDDEN work is decided by version alone, whatever the deployment status is.
            when (workStatus) {
                "HIDDEN" -> if (sameVersion) "hidden-current" else "hidden-old"
                else -> when {
                    workStatus !in setOf("PUBLISHED", "DEPLOYING") -> "not-approved"
                    // The row serves an older version. If a non-deleted deployment of the current
                    // version exists, the key is "old-current". Otherwise it depends on whether a
                    // new hosting could be created.
                    !sameVersion -> when {
                        deployments.any {
                            it.text("appId") == work.text("id") &&
                                it.text("releaseVersion") ==
                                work.text("versionName") &&
                                it.text("status") != "DELETED"
                        } -> "old-current"
                        creatorCanCreateHosting(work, deployments) -> "old-create"
                        else -> "old-blocked"
                    }
                    deploymentStatus == "CLEANUP_REQUIRED" -> "cleanup"
                    // Builds a compound key. For example, FAILED on a DEPLOYING work gives
                    // "abnormal-deploying", and STOPPED on a PUBLISHED work gives "stopped".
                    row.text("provider") == "STATIC_OSS" &&
                        row.text("releaseVersion").isNotBlank() &&
                        deploymentStatus in setOf(
                            "STOPPED",
                            "FAILED",
                            "DEGRADED",
                            "BILLING_SUSPENDED",
                        ) -> "${if (deploymentStatus == "STOPPED") "stopped" else "abnormal"}${if (workStatus == "DEPLOYING") "-deploying" else ""}"
                    // A healthy deployment needs no recovery.
                    deploymentStatus == "RUNNING" -> null
                    else -> "unknown"
                }
            }
        }
    }
}

internal fun creatorHostingRecovery(
    content: JsonValue?,
    row: JsonValue,
    work: JsonValue?,
    deployments: List<JsonValue>,
): JsonValue? {
    // Returns null for a healthy RUNNING row or when content has no template for the key.
    val key = creatorHostingRecoveryKey(row, work, deployments) ?: return null
    val template = content?.get("recoveryTemplates")?.get(key) ?: return null
    val replacements = mapOf<String, String>(
        "__STATUS__" to row.text("status"),
        "__FAILURE__" to row.text("failureMessage").ifBlank {
            if (key == "cleanup") "仍有残留运行资源，不能当作已删除成功。" else "运行地址暂不可用，作品与上传文件仍保留。"
        },
        "__CURRENT_VERSION__" to work.text("versionName").ifBlank { "待确认" },
        "__DEPLOY_VERSION__" to row.text("releaseVersion").ifBlank { "待确认" },
    )
    // Substitution runs on the serialized JSON text. Each value is serialized as a JSON string
    // with its surrounding quotes dropped, so quotes and backslashes in the value stay escaped and
    // the parse below still gets valid JSON. Tokens inside keys are replaced too.
    val serialized = Regex("__CURRENT_VERSION__|__DEPLOY_VERSION__|__FAILURE__|__STATUS__")
        .replace(template.serialized()) { match ->
            JsonValue.str(replacements[match.value].orEmpty()).serialized()
                .drop(1)
                .dropLast(1)
        }
    return JsonValue.parse(serialized)
}
