/*
 * Shows a centred placeholder, as one lazy-list item, for a creator section that is not open yet.
 * It contains art, a bold title built from the section's label, a fixed hint, and a web button
 * that uses the section's route.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.creator_billing_art

internal class PortalComingSoonSummary(
    private val section: CreatorStudioSection,
) {
    @Composable
    operator fun LazyItemScope.invoke() = Column(
    Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(
        16.dp,
    ),
) {
    CreatorArt(Res.drawable.creator_billing_art, 180)
    // The label is joined to the suffix with no space in between.
    Text("${section.label}暂未开放", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // Unlike the title and button, this text stays the same whichever section is passed in.
    PortalHint("功能开放后可查看模型余额、价格与调用记录。模型用量属于创作消耗，与作品收入分开管理；上传已有成品、提交审核和发布作品无需先查看模型用量。")
    PortalWebButton("查看网页版说明", section.route)
}

}
