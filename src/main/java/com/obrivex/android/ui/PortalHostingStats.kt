package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obrivex.android.core.JsonValue

/**
 * Three hosting stat tiles: deployments running, all deployments, and deployments needing
 * attention.
 */
internal class PortalHostingStats(
    private val result: PortalResource,
    private val deployments: List<JsonValue>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2045931211,
                    changed,
                    -1,
                    "com.obrivex.android.ui.PortalHosting.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:265)",
                )
            }
            // Each count becomes null through takeIf while result.data is null. That way the tiles
            // get null rather than a 0 counted from the deployments list.
            PortalStats(
                listOf(
                    "运行中" to portalNumber(
                        deployments.count { deployment -> text(deployment, "status") == "RUNNING" }
                            .toLong()
                            .takeIf { result.data != null },
                    ),
                    "全部部署" to portalNumber(deployments.size.toLong().takeIf { result.data != null }),
                    "需要关注" to portalNumber(
                        deployments.count { deployment -> text(deployment, "status") in attentionHosting }
                            .toLong()
                            .takeIf { result.data != null },
                    ),
                ),
                3,
                composer,
                48,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
