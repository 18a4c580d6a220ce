/*
 * Renders a hosting-action card for the work at the given index, using a template from the guide
 * content. The card is drawn only when guideContent holds a recovery template under the computed
 * key; otherwise nothing is drawn.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obrivex.android.core.JsonValue

internal class PortalHostingItemContent8(
    val items: List<JsonValue>,
    val canCreate: Boolean,
    val deployments: List<JsonValue>,
    val guideContent: JsonValue?,
    val manageWork: (String) -> Unit,
    val creatorWeb: (String) -> Unit,
    val selected: MutableState<String>,
    val creating: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val work = items[p2]
        // Any status other than DEPLOYING, HIDDEN or PUBLISHED, blank included, falls back to
        // DRAFT. A PUBLISHED work that may be hosted looks up missing-PUBLISHED-true.
        val local = text(work, "status").takeIf { it in setOf("DEPLOYING", "HIDDEN", "PUBLISHED") } ?: "DRAFT"
        val canHost = canCreate && creatorCanCreateHosting(work, deployments)
        guideContent
            ?.get("recoveryTemplates")
            ?.get("missing-$local-$canHost")
            ?.let { recovery ->
                PortalCard(text(work, "name")) {
                    PortalHostingActionContent(
                        recovery = recovery, manageWork = manageWork, work = work, creatorWeb = creatorWeb,
                        canCreate = canHost, selected = selected, creating = creating,
                    )
                }
            }
    }

}
