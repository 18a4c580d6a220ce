/*
 * Each confirmation kind pairs an icon with a destructive flag that defaults to false.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only entries that pass destructive = true override the default flag.
 */
enum class ConfirmationKind(
    val icon: ImageVector,
    val destructive: Boolean = false,
) {
    /**
     * Delete, Discard and Block are the only destructive kinds.
     */
    Delete(Icons.Outlined.Delete, destructive = true),
    Discard(Icons.Outlined.WarningAmber, destructive = true),
    Block(Icons.Outlined.Block, destructive = true),
    /**
     * Uses the auto-mirrored icon, so the arrow flips in right-to-left layouts.
     */
    Exit(Icons.AutoMirrored.Outlined.ExitToApp),
    Link(Icons.Outlined.OpenInNew),
    Confirm(Icons.Outlined.CheckCircle),
    Security(Icons.Outlined.VerifiedUser),
    Recall(Icons.Outlined.Undo),
}
