/*
 * Renders a resource entry by passing the resource and its refresh callback unchanged to
 * PortalResourceState.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PortalResourceItem(resource: PortalResource, refresh: () -> Unit) {
    PortalResourceState(resource = resource, refresh = refresh)
}
