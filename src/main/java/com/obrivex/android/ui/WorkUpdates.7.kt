package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.util.concurrent.CancellationException

@Composable
private fun UpdateReadingDialog(
    model: AppViewModel,
    reading: UpdateReading,
    more: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onOpenReply: (String) -> Unit,
) {
    // State is keyed on reading, so picking another update resets content, load flags and retry
    // count instead of showing the previous post.
    var baseContent by remember(reading) { mutableStateOf(reading.content) }
    // Starts true only when there is a post to fetch, so the loading line shows before the
    // effect's first run.
    var loading by remember(reading) { mutableStateOf(reading.postId != null) }
    var failed by remember(reading) { mutableStateOf(false) }
    var retryKey by remember(reading) { mutableStateOf(0) }
    // Reloads the full post whenever the selection changes or a retry is requested.
    LaunchedEffect(reading, retryKey) {
        // Without a postId there is nothing to fetch and the preview content stays as shown.
        if (reading.postId == null) return@LaunchedEffect
        loading = true
        failed = false
        try {
            // On failure baseContent keeps whatever it held before, so the preview stays visible
            // next to the error.
            baseContent = model.communityRequest { client -> client.getPost(requireNotNull(reading.postId)) }.content
        } catch (error: CancellationException) {
            // Cancellation, when reading or retryKey changes or the dialog leaves composition,
            // must not be caught below and shown as a failed load.
            throw error
        } catch (error: Exception) {
            failed = true
        } finally {
            // Runs on success, failure and cancellation alike.
            loading = false
        }
    }
    // The platform width is turned off so the padding below decides the dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Capping at maxHeight keeps the card inside the padded safe area.
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight).clip(RoundedCornerShape(22.dp)).background(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(22.dp))) {
                // weight with fill = false lets the body shrink, so the divider, buttons and
                // footer keep their space.
                Column(
                    modifier = Modifier.fillMaxWidth().weight(weight = 1f, fill = false).padding(all = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(space = 8.dp),
                ) {
                    more()
                    Text(
                        text = localizedUpdateText(baseContent, null),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (loading) {
                        Text(
                            text = DetailStrings.current().loadingDetail,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (failed) {
                        Text(text = CommunityStrings.current().commentsError, style = MaterialTheme.typography.bodySmall)
                        TextButton(
                            modifier = Modifier.padding(top = 8.dp),
                            onClick = { retryKey += 1 },
                        ) {
                            Text(text = CommunityStrings.current().retry)
                        }
                    }
                }
                HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(end = 4.dp, start = 12.dp, top = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(space = 4.dp, alignment = Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(text = CommunityStrings.current().collapse)
                    }
                    // Reply passes the content on screen, which is still the preview while loading
                    // or after a failure.
                    Button(
                        modifier = Modifier.widthIn(min = 96.dp),
                        onClick = { onOpenReply(baseContent) },
                        content = {
                            Text(text = CommunityStrings.current().reply)
                        },
                    )
                }
                footer()
            }
        }
    }
}
