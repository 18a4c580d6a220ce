/*
 * Supplies the items of the work-detail overflow dropdown: a share item that always appears and a
 * report item that appears only when canReport is true. Each click first closes the menu through
 * detailMoreMenuOpen and then acts.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.obrivex.android.platform.AppListing

@Composable
internal fun ColumnScope.WorkDetailMoreMenuItems(
    detailMoreMenuOpen: MutableState<Boolean>,
    loggedIn: Boolean,
    detailShareDialogOpen: MutableState<Boolean>,
    onRequestShareLogin: () -> Unit,
    canReport: Boolean,
    onReport: () -> Unit,
    listing: AppListing,
) {
    DropdownMenuItem(
        text = { Text("分享作品", fontWeight = FontWeight.SemiBold) },
        leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
        trailingIcon = { WorkDetailMenuIcon(listing) },
        onClick = {
            detailMoreMenuOpen.value = false
            if (loggedIn) {
                detailShareDialogOpen.value = true
            } else {
                // Signed-out users get the login request instead of the share dialog, which stays
                // closed.
                onRequestShareLogin()
            }
        },
    )
    // Without report permission the menu holds only the share item.
    if (canReport) {
        DropdownMenuItem(
            text = { Text("举报作品", fontWeight = FontWeight.SemiBold) },
            leadingIcon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
            onClick = {
                detailMoreMenuOpen.value = false
                onReport()
            },
        )
    }
}
