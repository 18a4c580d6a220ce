/*
 * Renders one entry of a work's update list. A community post goes to the supplied renderPost
 * callback. Otherwise a version release is shown as a clickable rounded card whose inner content
 * comes from RenderEntryVersionContent. Clicking the card writes an UpdateReading into the shared
 * reading state.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.CommunityPostSummary

internal class WorkUpdatesContentRenderEntry(
  private val renderPost: @Composable (CommunityPostSummary, Boolean) -> Unit,
  private val reading: MutableState<UpdateReading?>,
  private val reportVersion: (String) -> Unit,
) : @Composable (WorkUpdateEntry) -> Unit {
  @Composable
  override fun invoke(entry: WorkUpdateEntry) {
    // A post takes precedence over a version; when both are null, nothing is drawn.
    if (entry.post != null) {
      renderPost(entry.post, false)
    } else
      entry.version?.let { version ->
        val title = "${version.versionName} 版本说明"
        // Blank release notes (empty or whitespace only) are replaced by a generic message that
        // names the version.
        val body = version.releaseNotes.ifBlank { "作品 ${version.versionName} 版本已发布，欢迎体验。" }
        // Keyed on every captured value, so the click lambda is rebuilt only when one of them
        // changes.
        val open =
          remember(reading, title, body, version) {
            {
              reading.value =
                UpdateReading(
                  title = title,
                  body = body,
                  versionName = version.versionName,
                  publishedAt = version.publishedAt,
                )
            }
          }
        Surface(
          onClick = open,
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(16.dp),
          color = MaterialTheme.colorScheme.surface,
          border =
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
        ) {
          // RenderEntryVersionContent returns a composable, which is invoked at once inside the
          // card.
          RenderEntryVersionContent(version, title, reportVersion)()
        }
      }
  }
}
