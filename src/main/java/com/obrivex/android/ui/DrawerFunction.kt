/*
 * Describes one drawer entry as an icon, label and click handler; the badge count defaults to zero
 * and the artwork to none.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DrawerFunction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
    val badgeCount: Long = 0L,
    val artwork: LineFeatureArtwork? = null,
)
