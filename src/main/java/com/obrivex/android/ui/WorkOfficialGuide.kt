/*
 * Shows a work's official guide post, loaded through the community client while the app is in the
 * foreground. The load effect is keyed on a per-work, per-account state holder, the foreground
 * flag and a retry counter, so a change to any of them restarts it. The column then renders one of
 * three views (loading, no guide, or the post), plus a failure notice with a retry button.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.appForegroundState

@Composable
internal fun WorkOfficialGuide(vm: AppViewModel, workId: String, onOpenCommunity: () -> Unit) {
    val communityVersion by vm.communityAccountVersion.collectAsState()
    // The holder is rebuilt when the work or the community account version changes, and that new
    // instance also relaunches the load effect below.
    val guideState = remember(workId, communityVersion) { RetainedGuideState<CommunityPost>() }
    val active by appForegroundState().collectAsState()
    // Bumped by the retry button to restart the load effect.
    var retryKey by remember(workId) { mutableStateOf(0) }
    // Returning to the foreground flips active and relaunches this effect, so the guide is
    // requested again; while in the background, no refresh runs.
    LaunchedEffect(guideState, active, retryKey) {
        if (active) guideState.refresh { vm.communityRequest { it.officialWorkGuide(workId) } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Loading text shows only while the state is neither confirmed nor failed.
        if (!guideState.confirmed && !guideState.failed) {
            Text("正在加载官方攻略…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp, lineHeight = 26.sp)
        } else if (guideState.confirmed && guideState.value == null) {
            Text("作者暂未公开官方攻略。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp, lineHeight = 26.sp)
        } else {
            // This branch is reached when failed is true or a value exists; with failed and no
            // value it draws nothing, leaving only the failure block below.
            guideState.value?.let { post ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(post.title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
                    CommunityFormalMetadata("OFFICIAL_GUIDE", "")
                }
                // The community view is opened before the post is selected in it.
                OutlinedButton(
                    { onOpenCommunity(); vm.openCommunityPost(post.id) },
                    Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) { Text("进入官方社区查看") }
                // Keying on both ids resets the document's composition state when either the work
                // or the guide post changes.
                key(workId, post.id) { WorkContentDocument(post.content, embedded = true) }
            }
        }
        // This check is separate from the branches above, so when failed is true and a value is
        // present, the post and this notice both render.
        if (guideState.failed) {
            Text("官方攻略暂时加载失败，请重试。", fontSize = 17.sp, lineHeight = 26.sp)
            // Raising retryKey changes an effect key, so the load effect runs again.
            TextButton({ retryKey += 1 }, shape = AppCorners.control) { Text("重试") }
        }
    }
}
