/*
 * Picks the creator-work action shown under the verification cards from the submission state. It
 * shows a retry button on failure, a link to the works section when works exist, or an upload
 * button only when there are none and identity is approved. When `value` is null, or false without
 * approval, nothing is drawn.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

internal class PortalVerificationWorkContent(
    private val work: SubmissionState,
    private val select: (CreatorStudioSection) -> Unit,
    private val approved: Boolean?,
    private val retry: MutableIntState
) {
    @Composable
    fun Content() {
        // Failure is checked first, so any `value` is ignored while `failed` is set.
        if (work.failed) {
            // Retry only increments the caller's counter; any re-fetch depends on code observing
            // it.
            TextButton(onClick = remember { { retry.intValue++ } }, content = { Text("重新读取") })
        } else if (work.value == true) {
            CredentialAction("查看我的作品", Icons.Default.KeyboardArrowRight, Color(0xFFE6EFF7), Color(0xFF28475E), onClick = remember(select) { { select(CreatorStudioSection.Works) } })
        } else if (work.value == false && approved == true) {
            // One line with ellipsis keeps the label from wrapping inside the button.
            Button(onClick = remember(select) { { select(CreatorStudioSection.Publish) } }, content = { Text("上传第一部作品", maxLines = 1, overflow = TextOverflow.Ellipsis) })
        }
    }
}
