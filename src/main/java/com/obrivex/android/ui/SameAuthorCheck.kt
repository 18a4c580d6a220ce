/*
 * Draws a check icon next to an author only when that author is the selected one.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obrivex.android.platform.UserSocialProfile

private class SameAuthorCheck(
    private val selected: UserSocialProfile?,
    private val author: UserSocialProfile,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The match is made by userId. With no selection, selected?.userId is null, so the check
        // appears then only if author.userId is also null.
        if (selected?.userId == author.userId) {
            Icon(imageVector = Icons.Default.Check, contentDescription = "已选中")
        }
    }
}
