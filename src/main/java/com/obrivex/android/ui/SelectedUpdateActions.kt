/*
 * Chooses the action button for a selected update. A selected post opens that post's action menu,
 * and otherwise a non-blank version name opens a report for that version.
 */
package com.obrivex.android.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrivex.android.platform.CommunityPostSummary

internal class SelectedUpdateActions(
  private val selection: UpdateReading,
  private val displayedValues: List<CommunityPostSummary>,
  private val actionPost: MutableState<CommunityPostSummary?>,
  private val reportVersion: (String) -> Unit,
) {
  @Composable
  operator fun invoke() {
    val postId = selection.postId
    if (postId != null) {
      val openCommentAction = remember(displayedValues, selection, actionPost) {
        { -> displayedValues.firstOrNull { it.id == postId }?.let { actionPost.value = it }; Unit }
      }
      IconButton(openCommentAction) { Text("更多") }
      return
    }
    // A blank versionName draws nothing, so a selection with neither a post nor a version shows no
    // button.
    val versionName = selection.versionName.ifBlank { null } ?: return
    val openReportAction = remember(reportVersion, versionName) { { -> reportVersion(versionName) } }
    VersionMore(false, openReportAction)
  }
}
