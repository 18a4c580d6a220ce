/*
 * Shows the creator studio's root sections as a scrollable list under a title row with a close
 * button. The section equal to selectedRoot is tinted with the accent colour and every other one
 * with the primary text colour. Tapping a row passes its section to onSelect. Closing is left to
 * onDismiss.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The creator studio's root sections in the category bubble; [selectedRoot] is marked and a tap picks a section. */
@Composable
internal fun CreatorCategoryBubblePanel(
    onDismiss: () -> Unit,
    selectedRoot: CreatorStudioSection,
    onSelect: (CreatorStudioSection) -> Unit,
) {
    // The column scrolls so that every root section stays reachable when the list is taller than
    // the bubble.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("工作台分类", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = AppPalette.textPrimary)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭") }
        }
        creatorStudioRoots.forEach { section ->
            val color = if (section == selectedRoot) AppPalette.accent else AppPalette.textPrimary
            // The clickable comes before the padding, so the padded area around the icon and label
            // also takes the tap.
            Row(
                Modifier.fillMaxWidth().clickable { onSelect(section) }.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the label beside it already names
                // the section.
                Icon(section.icon, contentDescription = null, tint = color)
                Spacer(Modifier.width(14.dp))
                Text(section.label, color = color)
            }
        }
    }
}
