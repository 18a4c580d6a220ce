/*
 * Bundles a label, an icon and an open callback for one entry.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProfileAction(val label: String, val icon: ImageVector, val open: () -> Unit)
