/*
 * Draws a version entry card with a bold title row and a "more" button that reports the version's
 * name, followed by the tagline. Calling invoke inside a composition renders the card from the
 * record, title and callback that the class holds.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppVersionRecord

internal class RenderEntryVersionContent(
  private val version: AppVersionRecord,
  private val title: String,
  private val reportVersion: (String) -> Unit,
) {
  @Composable
  operator fun invoke() {
    Column(Modifier.padding(horizontal=16.dp,vertical=10.dp),verticalArrangement=Arrangement.spacedBy(6.dp)) {
      Row(verticalAlignment=Alignment.CenterVertically) {
        Text(title,Modifier.weight(1f),fontSize=16.sp,lineHeight=23.sp,fontWeight=FontWeight.SemiBold)
        // Keyed on both the callback and the record, so the click lambda is rebuilt only when
        // either changes and always passes the current versionName.
        val openReportAction = remember(reportVersion,version) { {-> reportVersion(version.versionName) } }
        VersionMore(true,openReportAction)
      }
      // A blank tagline shows fixed fallback text, and longer ones are cut at three lines with an
      // ellipsis.
      Text(version.tagline.ifBlank { "点击查看完整版本说明" },Modifier,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=14.sp,lineHeight=22.sp,overflow=TextOverflow.Ellipsis,maxLines=3)
    }
  }
}
