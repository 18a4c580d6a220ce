/*
 * Helpers for the creator publish flow. They hold the publish-mode key and label pairs, find the
 * package asset currently deployed for a work, pull a publish baseline out of a report, and build
 * the portal path for a new or updated publish.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.activityRandomId

internal val creatorPublishModes = listOf(
    "offline" to "单机作品",
    "online" to "多人联机作品"
)

/**
 * Returns a package asset id only when exactly one distinct id matches the work's id and version.
 * Deployments that are failed, deleted or awaiting cleanup are skipped. If the work has a runUrl,
 * the deployment's publicUrl must equal it. No match, or two different ids, gives null.
 */
internal fun creatorCurrentPackage(deployments: JsonValue?, work: JsonValue?): String? {
    if (work == null) return null
    val inactive = setOf("FAILED", "DELETED", "CLEANUP_REQUIRED")
    return rows(deployments)
        .filter {
            text(it, "appId") == text(work, "id") &&
                text(it, "releaseVersion") == text(work, "versionName") &&
                text(it, "packageAssetId").isNotBlank() &&
                text(it, "status") !in inactive &&
                (text(work, "runUrl").isBlank() || text(it, "publicUrl") == text(work, "runUrl"))
        }
        .map { text(it, "packageAssetId") }
        .distinct()
        .singleOrNull()
}

internal fun creatorPublishedBaseline(report: JsonValue?): JsonValue? {
    // A string report is parsed leniently; any other value is used as it is.
    val parsed = (report?.stringValue?.let { JsonValue.parseLenient(it) }) ?: report
    val manifest = parsed?.get("wovoonManifest") ?: return null
    if (manifest.objectValue == null) return null
    val protocol = manifest["protocol"]
    // The protocol may be absent, but if present it must be the number 1.
    if (protocol != null && (protocol !is JsonValue.Num || protocol.value != 1.0)) return null
    val capabilities = manifest["capabilities"]?.arrayValue ?: return null
    if (!capabilities.all { it.stringValue != null }) return null
    if (manifest["backend"]?.let { it.stringValue != "platform" } == true) return null
    // Because a non-empty list returns null here, only an empty capabilities array yields the
    // offline baseline.
    if (capabilities.isNotEmpty()) return null
    return JsonValue.obj(
        mapOf("mode" to JsonValue.str("offline"), "capabilities" to JsonValue.arr(capabilities))
    )
}

/**
 * An update needs a non-blank id and throws without one. A new publish uses a request id, which is
 * a fresh random one by default, and throws only when that id is blank.
 */
internal fun creatorPublishPath(
    update: Boolean,
    id: String = "",
    newRequestId: String = activityRandomId()
): String =
    when {
        update -> {
            require(id.isNotBlank()) { "请先选择要更新的原作品" }
            "/publish?edit=${portalEncoded(id)}&release=update"
        }
        newRequestId.isNotBlank() -> "/publish?new=${portalEncoded(newRequestId)}"
        else -> throw IllegalArgumentException("新作品入口尚未准备好")
    }
