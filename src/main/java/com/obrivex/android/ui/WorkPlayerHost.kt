/*
 * Shows the full-screen player for whatever session the controller currently holds, and renders
 * nothing while that state is null. Each session carries a generation number. The remembered load
 * flag, both effects, the WebView key and every callback into the controller are scoped to that
 * number, so a new session starts from fresh local state. The phase picks one of three views: a
 * loading overlay, the work's WebView, or an error panel. While a Running page is visible, a
 * once-a-second loop reports play time to the feed and mobile ad policies. An exit confirmation
 * dialog is drawn over the runner when the controller asks for one.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.appForegroundState
import kotlinx.coroutines.delay

/**
 * Defaults to null so callers outside the player can tell that no player back handler is present.
 */
internal val LocalWorkPlayerSystemBack = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun WorkPlayerHost(controller: WorkPlayerController) {
    // Returning early also removes the effects below from composition, so the DisposableEffect's
    // onDispose reports the player as closed once the state turns null.
    val player = controller.state.collectAsState().value ?: return
    val exitConfirmation by controller.exitConfirmation.collectAsState()
    val foreground by appForegroundState().collectAsState()
    val play by controller.compliance.play.collectAsState()
    // Keyed on generation so each new session starts unloaded, and ticking waits until its own
    // page reports success.
    var loaded by remember(player.generation) { mutableStateOf(false) }
    // When the generation changes, the old effect's onDispose runs before the new effect starts,
    // so the policy sees the player close and then reopen.
    DisposableEffect(player.generation) {
        FeedAds.policy.setPlayerOpen(true)
        onDispose {
            FeedAds.policy.setPlayerOpen(false)
        }
    }
    // Play counts only while the work's page has loaded, the app is in the foreground and the
    // session still plays: each second goes to the feed ads and to the exit interstitial.
    LaunchedEffect(player.generation, player.phase, loaded, foreground, play.running) {
        // A change to any key cancels the running loop and re-checks these conditions, and seconds
        // that were only partly elapsed are dropped. For example, if the app goes to the
        // background 2.7 s after the loop started, two ticks are reported and 0.7 s is lost.
        if (player.phase != WorkPlayerPhase.Running || !loaded || !foreground || !play.running) return@LaunchedEffect
        while (true) {
            // Waiting before reporting means the first tick arrives one full second after every
            // condition holds.
            delay(1_000)
            FeedAds.policy.playTick(player.request.listingId, 1_000)
            MobileAdPlacements.playTick(1_000)
        }
    }

    // The close button calls requestExit, while system back and dismiss call requestSystemBack.
    // The lambdas are remembered per controller and player state, so they capture the generation
    // that was current when they were built.
    FullScreenRunner(
        title = player.request.title,
        icon = Icons.Default.PlayArrow,
        onClose = remember(controller, player) { { controller.requestExit(player.generation) } },
        orientation = player.orientation,
        onDismiss = remember(controller, player) { { controller.requestSystemBack(player.generation) } },
    ) {
        // Content inside the runner can reach the same system-back handling and the compliance
        // controller whose session the work's WebView attaches to. Outside this host the locals stay
        // null.
        CompositionLocalProvider(
            LocalWorkPlayerSystemBack provides remember(controller, player) {
                { controller.requestSystemBack(player.generation) }
            },
            LocalComplianceController provides controller.compliance,
        ) {
            when (player.phase) {
                WorkPlayerPhase.Connecting -> GameLoadingOverlay(
                    player.request.title,
                    null,
                    true,
                    false,
                )

                // The key rebuilds AppWebView whenever the generation changes, even if the phase
                // stays Running. Any state other than Succeeded clears loaded, which pauses play
                // counting.
                WorkPlayerPhase.Running -> key(player.generation) {
                    AppWebView(
                        url = player.url,
                        modifier = Modifier.fillMaxSize(),
                        onLoadStateChanged = { loaded = it == WebViewLoadState.Succeeded },
                        contentDescription = player.request.title,
                        onReload = remember(controller) { controller::retry },
                    )
                }

                WorkPlayerPhase.Failed -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 420.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = player.request.title,
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = player.error,
                            color = Color(0xFFBBBBBB),
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(24.dp))
                        // Retry is offered only for works marked as supported on mobile, while
                        // Close is always shown.
                        if (player.request.supportedOnMobile) {
                            Button(onClick = remember(controller) { controller::retry }, shape = AppCorners.control) { Text("重试") }
                        }
                        TextButton(onClick = remember(controller) { controller::close }, shape = AppCorners.control) { Text("关闭") }
                    }
                }
            }
        }
    }

    // Only a confirmation matching the current generation opens the dialog. Because it is composed
    // after the runner, it is drawn on top of it.
    if (exitConfirmation == player.generation) {
        GameExitConfirmationDialog(
            onContinue = remember(controller, player) { { controller.cancelExit(player.generation) } },
            onConfirm = remember(controller, player) { { controller.confirmExit(player.generation) } },
        )
    }
}
