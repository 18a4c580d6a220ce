/*
 * Lazy-list item that draws a PortalCard and fills it with PortalCloudCardContent, passing works,
 * options and select through unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrivex.android.core.JsonValue

internal class PortalCloudCardItem(
    private val works: PortalResource,
    private val options: List<JsonValue>,
    private val select: (CreatorStudioSection) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PortalCard {
            // Inside the card's content lambda, this is the ColumnScope that the content expects.
            // The LazyItemScope argument is not used.
            PortalCloudCardContent(
                works = works,
                options = options,
                select = select
            )(this)
        }
    }
}
