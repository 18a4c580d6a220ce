/*
 * Empty-state list item. When resource.data is present and rows finds nothing in it, the item
 * shows the cloud artwork, a bold 21sp headline and a hint. In every other case it draws nothing,
 * including while data is still null.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.creator_cloud_art

internal class PortalCloudEmptyItem(
    private val resource: PortalResource
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Shown only once the data has loaded and holds no rows.
        if (resource.data != null) {
            if (rows(resource.data).isEmpty()) {
                CreatorArt(
                    Res.drawable.creator_cloud_art,
                    170
                )
                Text(
                    text = "还没有保存的数据",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
                // The hint says data appears after a work saves progress or scores. It also warns
                // that creating a collection does not connect a work to cloud features.
                PortalHint(
                    "先在作品中保存一次玩家进度或成绩，再来这里查看。新建集合不会自动为作品接入云功能。"
                )
            }
        }
    }
}
