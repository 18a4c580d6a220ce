/*
 * Renders one lazy-list row with a fixed label, an empty subtitle and an add icon; a tap passes
 * the Publish section to the select callback it was given.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.runtime.Composable

internal class PortalComingSoonContinueItem(
    private val select: (CreatorStudioSection) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() = CreatorRow("继续制作与发布", "", Icons.Default.AddCircleOutline) {
    select(CreatorStudioSection.Publish)
}

}
