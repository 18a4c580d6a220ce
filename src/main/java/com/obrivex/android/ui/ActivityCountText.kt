/*
 * Shows a small muted caption that puts the size of the activity list, held in Compose state, into
 * a fixed Chinese sentence.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.UserActivity

/**
 * Keeps the State rather than its value, so reading activity.value inside invoke makes the caption
 * recompose when the list changes.
 */
internal class ActivityCountText(
    private val activity: State<List<UserActivity>>
) {
    @Composable
operator fun invoke() {
    Text(
        text = "最近 ${activity.value.size} 条动态记录",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}
}
