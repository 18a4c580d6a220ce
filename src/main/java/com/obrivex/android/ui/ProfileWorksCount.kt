/*
 * Renders a footer note giving the number of works shown, and reads the count from a State so the
 * text follows list changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing

private class ProfileWorksCount(
    private val works: State<List<AppListing>>,
) {
    @Composable
    operator fun invoke() {
        // The text says the latest N public works are shown and the full list is in the creator
        // center; with 12 works, N reads 12.
        Text(
            "已展示最近 ${works.value.size} 个公开作品，全部作品可前往创作者中心查看",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
