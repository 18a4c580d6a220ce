/*
 * Lazy-list item that renders PortalResourceState for resource and hands it refresh. The
 * LazyItemScope argument is unused.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PortalCloudResourceItem(
    private val resource: PortalResource,
    private val refresh: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PortalResourceState(
            resource,
            refresh
        )
    }
}
