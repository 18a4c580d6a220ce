/*
 * Lays out a listing's footer inside a caller's flow row as two nested flow rows, tags first and
 * then metrics, each centred vertically and able to wrap onto extra lines.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing

internal class DiscoveryWorkFooter(private val listing: AppListing) {
    @Composable
    fun FlowRowScope.Content() {
        // The align modifier comes from the FlowRowScope receiver, so Content can only be called
        // inside another FlowRow's content.
        FlowRow(
            modifier = Modifier
                .padding(end = 12.dp)
                .align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            DiscoveryWorkTagItems(listing)
        }
        FlowRow(
            modifier = Modifier.align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The with call supplies the dispatch receiver that the member extension Content
            // needs, and this FlowRow lambda supplies its FlowRowScope.
            with(DiscoveryWorkMetrics(listing)) { Content() }
        }
    }
}
