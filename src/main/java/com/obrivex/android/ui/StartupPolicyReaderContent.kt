/*
 * Gates the app's content behind acceptance of the published privacy policy and terms, all driven
 * by the state of a StartupPolicyController. PublishedStartupGate collects that state, asks for a
 * refresh on entry and shows the wrapped content once the state reports acceptance. Until then it
 * shows either a summary screen with accept and decline buttons or the full-screen reader. The
 * gate owns the shared tab index and body-ready flag and hands them to the reader, which writes
 * them back through MutableState. The reader picks a compact or full layout from the height it is
 * given.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.PublicLegalDocument
import com.obrivex.android.platform.StartupPolicyController
import kotlinx.coroutines.launch

/**
 * The startup policy gate: loads the published privacy policy and terms through [controller], lets
 * them be read, and shows [content] only once the current versions are accepted. Declining calls
 * [onDismiss].
 */
@Composable
internal fun PublishedStartupGate(
    controller: StartupPolicyController,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Every new controller state recomposes the gate, so a change to accepted swaps the gate for
    // the content.
    val state by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the controller, so the refresh runs once per controller instance rather than on
    // each recomposition.
    LaunchedEffect(controller) { controller.refresh() }
    // Returning here keeps the gate's remembered state below out of composition while the versions
    // are accepted.
    if (state.accepted) {
        content()
        return
    }
    // Index 0 means privacy and 1 means terms, the same order as the list at 84 and the reader's
    // tabs; rememberSaveable keeps the choice across recreation.
    val selected = rememberSaveable { mutableStateOf(0) }
    // Plain remember, so this resets to false after recreation; only the body's onReady callback
    // sets it true.
    val bodyReady = remember { mutableStateOf(false) }
    // Switches between the summary column and the reader, and is saved like the tab index.
    var reading by rememberSaveable { mutableStateOf(false) }
    val openDocument = rememberPublishedDocumentOpener()
    val policies = state.policies
    Surface(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            if (reading) {
                // Any index other than 0 selects the terms; the document is null until the
                // policies have loaded.
                StartupPolicyReaderContent(
                    selected = selected,
                    document = if (selected.value == 0) policies?.privacy else policies?.terms,
                    busy = state.busy,
                    feedback = state.message,
                    bodyReady = bodyReady,
                    openDocument = openDocument,
                    onRetry = { scope.launch { controller.refresh() } },
                    onBack = { reading = false },
                )
                // Ends the lambda early, so the summary column is not composed while reading.
                return@BoxWithConstraints
            }
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Center) {
                Text("用户协议与隐私保护", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                if (policies != null) {
                    // The index from forEachIndexed matches the tab mapping, so tapping the second
                    // entry (i = 1) opens the reader on the terms.
                    listOf(policies.privacy, policies.terms).forEachIndexed { i, document ->
                        TextButton(onClick = { selected.value = i; reading = true }) {
                            Text("${document.title} · ${document.version}")
                        }
                    }
                } else if (state.busy) {
                    // The spinner appears only while nothing is loaded and a request is busy;
                    // otherwise a retry button calls refresh again.
                    CircularProgressIndicator(Modifier.padding(16.dp))
                } else {
                    TextButton(onClick = { scope.launch { controller.refresh() } }) { Text("重新读取") }
                }
                // The controller's message shows under whichever of the three branches is active.
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Acceptance is possible only once the policies are loaded and no request is in
                // flight, so it cannot start before the versions are known.
                Button(
                    onClick = { scope.launch { controller.accept() } },
                    enabled = policies != null && !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("同意") }
                // Declining goes straight to onDismiss without telling the controller.
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("不同意") }
            }
        }
    }
}

/**
 * Uses the BoxWithConstraintsScope receiver for maxHeight and writes the tab choice straight into
 * the gate's selected state. For example, a height of 400 dp gives the compact row, while exactly
 * 440 dp keeps the full header.
 */
@Composable
private fun BoxWithConstraintsScope.StartupPolicyReaderContent(
    selected: MutableState<Int>,
    document: PublicLegalDocument?,
    busy: Boolean,
    feedback: String?,
    bodyReady: MutableState<Boolean>,
    openDocument: (String) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Short screens put the back button and document switches in a single row.
    val compact = maxHeight < 440.dp
    Column(Modifier.fillMaxSize()) {
        if (compact) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The close button and the two switches each take an equal third of the row.
                TextButton(onClick = onBack, Modifier.weight(1f)) { Text("关闭") }
                listOf("隐私政策", "用户服务协议").forEachIndexed { i, s ->
                    TextButton(onClick = { selected.value = i }, Modifier.weight(1f)) { Text(s) }
                }
            }
        } else {
            TextButton(onClick = onBack) { Text("关闭") }
            Text(
                text = "用户协议与隐私保护",
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
            )
            // selected only ever receives 0 or 1 here, which matches the two tabs.
            TabRow(selectedTabIndex = selected.value) {
                listOf("隐私政策", "用户服务协议").forEachIndexed { i, s ->
                    Tab(selected = selected.value == i, onClick = { selected.value = i }, text = { Text(s) })
                }
            }
        }

        when {
            document != null -> {
                // The title and version line is dropped on short screens to leave room for the
                // body.
                if (!compact) {
                    Text(
                        text = "${document.title} · ${document.version}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A new document id or changed content hash disposes the old body and composes a
                // fresh one, so its internal state does not carry over.
                key(document.id, document.contentHash) {
                    PublishedLegalBody(
                        html = document.contentHtml,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        onLink = openDocument,
                        onReady = { bodyReady.value = true },
                    )
                }
            }
            else -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The reader mirrors the summary screen: a loading notice while busy, otherwise a
                // retry that calls back into refresh.
                if (busy) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("正在读取当前生效的隐私政策…", Modifier.padding(16.dp))
                    }
                } else {
                    TextButton(onClick = onRetry) { Text("重新读取") }
                }
            }
        }
        // Errors stay visible below the body, so a failed reload can be seen without leaving the
        // reader.
        feedback?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
        }
    }
}
