/*
 * Draws a check icon only while no author profile is selected. It is the reverse of the per-author
 * check: any non-null selection hides this icon.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.UserSocialProfile

private class SelectedCheckIcon(
    private val selected: UserSocialProfile?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (selected == null) {
            Icon(imageVector = Icons.Default.Check, contentDescription = "已选中")
        }
    }
}
