/*
 * Shows a 72dp icon for a community submission's moderation status inside a lazy list item, with a
 * 20dp spacer above it. The icon and its tint are chosen separately from the same status.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunitySubmission

// Large status icon for the submission's moderation result.
internal class ComposerResultStatusIconLambda(
    private val receipt: CommunitySubmission,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        // REJECTED gets the error outline and UNKNOWN or NOT_SUBMITTED get the info icon; every
        // other status falls to the check-circle icon.
        val icon = when (receipt.status) {
            CommunityModerationStatus.REJECTED -> Icons.Default.ErrorOutline
            CommunityModerationStatus.UNKNOWN, CommunityModerationStatus.NOT_SUBMITTED -> Icons.Default.Info
            else -> Icons.Default.CheckCircleOutline
        }
        // The tint checks only REJECTED, so the info icon for UNKNOWN or NOT_SUBMITTED still uses
        // the primary color.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = if (receipt.status == CommunityModerationStatus.REJECTED) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
        )
    }
}
