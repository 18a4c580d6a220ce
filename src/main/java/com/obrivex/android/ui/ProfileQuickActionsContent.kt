/*
 * Shows a scrollable grid of profile actions: the caller's primary actions, followed by three
 * fixed management entries. Items are laid out three to a row. The caller's expanded flag is
 * shared with this content, and both the close button and every tapped item set it to false.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The fixed entries route to creator studio sections or to onContact, so the caller decides what
 * each of them opens.
 */
@Composable
internal fun ProfileQuickActionsContent(primary: List<ProfileAction>, onCreator: (CreatorStudioSection) -> Unit, onContact: () -> Unit, expanded: MutableState<Boolean>) {
    val scrollState = rememberScrollState()
    Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("全部功能", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), fontSize = 20.sp)
            // This only clears the shared flag, and hiding the panel depends on the caller
            // observing it.
            IconButton(onClick = { expanded.value = false }) {
                Icon(Icons.Outlined.Close, contentDescription = "关闭")
            }
        }
        Spacer(Modifier.height(12.dp))
        // Merge primary actions with other management actions
        val mergedActions = primary + listOf(
            ProfileAction("在线管理", Icons.Outlined.Dns) { onCreator(CreatorStudioSection.Deployments) },
            ProfileAction("作品云服务", Icons.Outlined.CloudQueue) { onCreator(CreatorStudioSection.Cloud) },
            ProfileAction("联系与反馈", Icons.Outlined.SupportAgent, onContact)
        )

        // With 5 primary actions there are 8 in total, giving rows of 3, 3 and 2.
        mergedActions.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The copy's open clears expanded, then calls the original item's open, which is
                // captured from a. Because of this it does not call itself.
                row.forEach { a ->
                    // Close expanded view before running action
                    ProfileActionItem(a.copy(open = { expanded.value = false; a.open() }), Modifier.weight(1f))
                }
                // For a row of 2, one weighted Spacer keeps each item one third wide, the same as
                // in a full row.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
