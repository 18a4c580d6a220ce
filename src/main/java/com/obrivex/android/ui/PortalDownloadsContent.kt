/*
 * Renders a download-count table inside a column. It reads the "summary" entry of the given JSON
 * twice through portalDownloads, once with false and once with true. It then draws a header row
 * and one divided row each for source, package and unclassified counts, and ends with an
 * expandable note.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue

private class PortalDownloadsContent(
    private val data: JsonValue,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Both results come from the same summary and differ only in the boolean flag; the false
        // result fills the second column and the true result the third.
        val all = portalDownloads(data.get("summary"), false)
        val sel = portalDownloads(data.get("summary"), true)
        // Equal weights split the width into three columns, which line up with the data rows
        // below.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { PortalTableCell("类型", Modifier.weight(1f)); PortalTableCell("所选区间", Modifier.weight(1f)); PortalTableCell("当前累计", Modifier.weight(1f)) }
        // Each Triple pairs a row label with its false-flag and true-flag counts, and portalNumber
        // formats both; a light divider comes before every row, including the first one under the
        // header.
        listOf(Triple("源码包", all.source, sel.source), Triple("应用包", all.packages, sel.packages), Triple("未分类", all.unclassified, sel.unclassified)).forEach { (n, a, s) -> HorizontalDivider(color = Color(0xFFF0F1F3)); Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { PortalTableCell(n, Modifier.weight(1f)); Text(portalNumber(a), Modifier.weight(1f), fontWeight = FontWeight.SemiBold); Text(portalNumber(s), Modifier.weight(1f), fontWeight = FontWeight.SemiBold) } }
        PortalDisclosure("下载统计说明", { Text("下载只有累计口径，按发布日的当前累计归集；非固定窗口速度。") })
    }
}
