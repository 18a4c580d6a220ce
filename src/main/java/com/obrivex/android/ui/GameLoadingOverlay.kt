/*
 * Draws a full-screen black overlay shown while a game loads: a spinning ring around a controller
 * icon, the title, a status line, a progress bar with an optional percentage, and a hint that
 * changes once loading is slow. The connecting, progress and slow inputs decide which texts, which
 * bar mode and which buttons appear. Across recompositions it keeps only the progress animation
 * and the scroll position. A layer under the content consumes stray touches so the screen behind
 * stays unreachable, while the centred column above it still scrolls. Retry and reveal actions
 * appear only when loading is slow and not connecting.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GameLoadingOverlay(
    title: String,
    progress: Int?,
    connecting: Boolean,
    slow: Boolean,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onReveal: () -> Unit = {},
) {
    val amber = Color(0xFFFFAA00)
    val muted = Color(0xFF999999)
    // Clamping keeps the bar and the percent label within 0..100, so 130 shows as 100 and -5 as 0;
    // null stays null.
    val p = progress?.coerceIn(0, 100)
    // Real progress is shown only when not connecting and progress is known and below 100. At p =
    // 100 this is false, so the indeterminate bar returns until the caller removes the overlay.
    val determinate = !connecting && p != null && p < 100
    // Eases toward p/100 over 220 ms, so 45 targets 0.45 and null targets 0. It runs on every
    // composition, even while the indeterminate bar is shown, so a later switch back to the
    // determinate bar starts from the last animated value.
    val animatedProgress by animateFloatAsState(
        targetValue = (p ?: 0) / 100f,
        animationSpec = tween(220),
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Consume every pointer event so touches don't reach anything behind the overlay.
        Box(
            Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // The loop never exits by itself. It is cancelled only when the node leaves
                    // composition, because the Unit key never changes.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
        )
        // Height is measured inside the safe-drawing insets. Below 380 dp, the compact icon,
        // spacing and title sizes below are used.
        val small = maxHeight < 380.dp
        // Width is capped at 320 dp. Vertical scrolling keeps everything reachable when even the
        // compact layout is taller than the space left.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(if (small) 52.dp else 88.dp),
                contentAlignment = Alignment.Center,
            ) {
                // No progress value is passed, so this ring spins endlessly whatever progress
                // says.
                CircularProgressIndicator(
                    modifier = Modifier.fillMaxSize(),
                    color = amber,
                    strokeWidth = 2.dp,
                    trackColor = amber.copy(alpha = 0.12f),
                )
                Icon(
                    imageVector = Icons.Outlined.SportsEsports,
                    contentDescription = null,
                    modifier = Modifier.size(if (small) 26.dp else 38.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(if (small) 12.dp else 24.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = if (small) 17.sp else 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (connecting) "正在连接作品" else "正在加载游戏",
                color = muted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(if (small) 16.dp else 28.dp))
            // The lambda is read at draw time, so animation frames can redraw the bar without
            // recomposing this column.
            if (determinate) {
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = amber,
                    trackColor = Color(0xFF292929),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = amber,
                    trackColor = Color(0xFF292929),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The first label is chosen only while connecting. The last one covers both an
                // unknown progress and a value of 100.
                Text(
                    text = when {
                        connecting -> "建立连接"
                        determinate -> "页面加载"
                        else -> "准备游戏画面"
                    },
                    color = muted,
                    fontSize = 12.sp,
                )
                // The number shows the clamped target rather than the animated value, so it can
                // run up to 220 ms ahead of the bar.
                if (determinate) {
                    Text(
                        text = "$p%",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(if (small) 12.dp else 22.dp))
            // Here slow changes only the wording; the buttons depend on it separately below.
            Text(
                text = if (slow) "加载时间较长，可以继续等待" else "较大的游戏需要一点时间，请稍候",
                color = muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // While connecting, no actions are offered even if slow is true.
            if (slow && !connecting) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Without a retry callback, only the reveal button is shown.
                    onRetry?.let {
                        TextButton(onClick = it, shape = AppCorners.control) {
                            Text("重新加载", color = amber)
                        }
                    }
                    // onReveal defaults to an empty lambda, so unless the caller passes a handler
                    // this button does nothing.
                    TextButton(onClick = onReveal, shape = AppCorners.control) {
                        Text("查看游戏", color = muted)
                    }
                }
            }
        }
    }
}
