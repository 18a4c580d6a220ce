/*
 * Renders one row of a lazy list of hosting deployments, picked by index. The row's deployment
 * JSON is paired with its work through the appId field. Flags are derived from the deployment's
 * status, provider and releaseVersion and from the work's status and versionName. A recovery guide
 * is built from the shared guide content and deployment list. Everything, including the
 * caller-owned MutableState holders, goes to PortalCardContent, which reads and writes those
 * states.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork

internal class PortalHostingItemContent4(
    val items: List<JsonValue>,
    val workMap: Map<String, JsonValue>,
    val guideContent: JsonValue?,
    val deployments: List<JsonValue>,
    val fresh: Boolean,
    val result: PortalResource,
    val refresh: () -> Unit,
    val logs: MutableState<String?>,
    val manageWork: (String) -> Unit,
    val creatorWeb: (String) -> Unit,
    val focusedId: MutableState<String?>,
    val filter: MutableState<String>,
    val canCreate: Boolean,
    val selected: MutableState<String>,
    val creating: MutableState<Boolean>,
    val clipboard: ClipboardManager,
    val preview: (CreatorWork) -> Unit,
    val mutation: MutableState<PortalMutation?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val item = items[p2]
        val work = workMap[text(item, "appId")]
        val status = text(item, "status")
        val deploymentId = text(item, "id")
        // True only when a matching work exists and the deployment's non-blank releaseVersion
        // equals the work's versionName, for example 1.4 against 1.4; a blank release never counts
        // as current.
        val localPackage = work != null && text(item, "releaseVersion").isNotBlank() && text(item, "releaseVersion") == text(work, "versionName")
        val statusUrl = "/api/hosting/deployments/${portalEncoded(deploymentId)}"
        val workName = text(work, "name").ifBlank { "作品 ${text(item, "appId").take(8)}" }
        val publicUrl = safePortalUrl(text(item, "publicUrl"))
        val canStop = status in setOf("RUNNING", "DEGRADED")
        // A blank provider gives false, so only rows with a named provider other than STATIC_OSS
        // can be repackaged.
        val canRepackage = text(item, "provider").isNotBlank() && text(item, "provider") != "STATIC_OSS"
        // Recovery applies only to STATIC_OSS rows with these traits: the release is the work's
        // current version, the work is PUBLISHED or DEPLOYING, and the deployment is stopped,
        // failed, degraded or billing-suspended.
        val canRecover = text(item, "provider") == "STATIC_OSS" &&
            work != null &&
            text(work, "status") in setOf("PUBLISHED", "DEPLOYING") &&
            text(item, "releaseVersion").isNotBlank() &&
            text(item, "releaseVersion") == text(work, "versionName") &&
            status in setOf("STOPPED", "FAILED", "DEGRADED", "BILLING_SUSPENDED")
        val guide = creatorHostingRecovery(
            guideContent,
            item,
            if (fresh) work else null,
            deployments,
        )
        // Passed to the card as mutable; false when the data is not fresh, the status is in
        // flight, or the work is missing, deleting or archived.
        val openLogs = fresh && status !in creatorHostingInFlight && work != null && text(work, "status") !in setOf("DELETING", "ARCHIVED")
        // The deployment's card: PortalCardContent, which draws its own PortalCard.
        PortalCardContent(
            state = status, row = item, legacy = canRepackage, url = publicUrl,
            work = work, currentRelease = localPackage, recovery = guide, result = result,
            onRefresh = refresh, logsState = logs, id = deploymentId, onOpenWork = manageWork,
            fresh = fresh, onOpenCreator = creatorWeb, focusedIdState = focusedId, deployments = deployments,
            filterState = filter, canCreate = canCreate, selectedState = selected, creatingState = creating,
            mutable = openLogs, canStart = canRecover, name = workName, path = statusUrl,
            active = canStop, clipboard = clipboard, onPreviewWork = preview, mutationState = mutation,
        )
    }

}
