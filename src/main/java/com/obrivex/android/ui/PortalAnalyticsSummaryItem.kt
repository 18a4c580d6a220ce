/*
 * Wraps PortalAnalyticsSummary as a lazy-list item, passing the value and support flag through
 * unchanged.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrivex.android.core.JsonValue

@Composable
internal fun LazyItemScope.PortalAnalyticsSummaryItem(
    value: JsonValue,
    supported: Boolean,
) {
    PortalAnalyticsSummary(value, supported)
}
