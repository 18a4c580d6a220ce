/*
 * Wraps the two-row group content in a CreatorGroup as a single lazy-list item, passing its select
 * callback through unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PortalComingSoonGroupItem(
    private val select: (CreatorStudioSection) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(): Unit = CreatorGroup {
    with(PortalComingSoonGroupContent(select)) { invoke() }
}

}
