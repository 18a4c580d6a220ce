/*
 * Renders one lazy-list item with a small header and a row for each of the last six artifacts,
 * showing an icon, the file name and one action button. An artifact whose name ends in .md, in any
 * letter case, counts as a document. It gets the Description icon, and its button passes its
 * absolute path to onOpenDoc. Every other artifact gets the Language icon and goes to
 * onOpenArtifact. The class only holds the list and the two callbacks and opens nothing itself, so
 * the caller decides what opening a path does.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ArtifactsItemContent(
    private val artifacts: List<ArtifactUi>,
    private val onOpenDoc: (String) -> Unit,
    private val onOpenArtifact: (String) -> Unit
) {
    /**
     * Because this is declared as a LazyItemScope extension, callers reach it from inside a lazy
     * list item block, for example with(instance) { Content() }.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            Text(
                text = "创作者资料",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // Only the most recent artifacts are listed
            artifacts.takeLast(6).forEach { artifact ->
                val isDoc = artifact.name.endsWith(".md", ignoreCase = true)
                // takeLast(6) keeps the original order. A list of ten shows indices 4 to 9, a list
                // of three shows all three, and an empty list shows only the header.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp),
                    shape = AppCorners.control,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isDoc) Icons.Default.Description else Icons.Default.Language,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.width(6.dp))
                        // weight(1f) gives the name whatever width the icon, spacer and button
                        // leave. With maxLines = 1 a long name stays on one line instead of
                        // pushing the button out of the row.
                        Text(
                            artifact.name,
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                        TextButton(
                            onClick = {
                                if (isDoc) onOpenDoc(artifact.absolutePath) else onOpenArtifact(artifact.absolutePath)
                            },
                            shape = AppCorners.control
                        ) {
                            ArtifactButtonLabel(isDoc = isDoc)
                        }
                    }
                }
            }
        }
    }
}

/**
 * This uses the same isDoc flag as the click handler, so a document's label and its callback
 * always agree.
 */
@Composable
private fun ArtifactButtonLabel(isDoc: Boolean) {
    Text(if (isDoc) "阅读" else "打开", fontSize = 12.sp)
}
