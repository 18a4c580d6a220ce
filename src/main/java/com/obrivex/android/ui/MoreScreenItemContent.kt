/*
 * Builds the box content from the same flags and callbacks and places it in a full-width, padded
 * BoxWithConstraints inside a lazy list item. The box content can then read the maxWidth given by
 * the constraints when it chooses its layout.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MoreScreenItemContent(
    private val hasNewAnnouncement: Boolean,
    private val onAnnouncements: () -> Unit,
    private val onContact: () -> Unit,
    private val hasNewActivity: Boolean,
    private val onActivities: () -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val boxContent = MoreScreenBoxContent(
            hasNewAnnouncement = hasNewAnnouncement,
            onAnnouncements = onAnnouncements,
            onContact = onContact,
            hasNewActivity = hasNewActivity,
            onActivities = onActivities,
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            content = { with(boxContent) { invoke() } },
        )
    }
}
