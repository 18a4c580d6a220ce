/*
 * Renders three labelled figures for hosting deployments: the running count, the total count, and
 * the count whose status is in attentionHosting. While the resource has no data, each figure is
 * passed to portalNumber as null instead of zero.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrivex.android.core.JsonValue

internal class PortalHostingStats(
    private val result: PortalResource,
    private val deployments: List<JsonValue>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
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
            )
    }
}
