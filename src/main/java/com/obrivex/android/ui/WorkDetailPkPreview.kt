/*
 * Draws a two-sided vote control for one work: a dirt button on the left, a gold button on the
 * right and a share bar between them. Counts and the current choice come from WorkVoteUi. A tap
 * stores the choice in pending and calls onVote. An effect waits for the state to catch up, then
 * queues a floating burst label that animates and removes itself. Icons and the marker are all
 * cropped from one shared image, and the marker moves with the dirt share.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.work_detail_pk_preview
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.imageResource

@Composable
fun WorkDetailPkPreview(workId: String, vote: WorkVoteUi, onVote: (String) -> Unit) = key(workId) {
    // Holds the tapped choice and whether it was already the current choice, which means the tap
    // withdraws it; while non-null it blocks further taps.
    val pending = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Each burst is (id, choice, label); the id from nextBurst keeps every burst distinct for
    // key() even when labels repeat.
    val bursts = remember { mutableStateListOf<Triple<Int, String, String>>() }
    val nextBurst = remember { mutableStateOf(0) }
    // These three values key the effect below, so it reruns when the choice, busy flag or error
    // changes. With nothing pending it does nothing, and while busy it waits. After an error, or
    // with no state, it drops pending. Otherwise it expects null for a withdrawal and the tapped
    // choice for a new vote. A match queues a +1 or cancel burst; a mismatch clears pending
    // without a burst.
    val choice = vote.state?.choice; val busy = vote.busy; val vError = vote.error
    // A pending vote shows a burst once the state reflects it; otherwise it is dropped when no longer busy.
    LaunchedEffect(choice, busy, vError) { val p = pending.value ?: return@LaunchedEffect; if (vote.busy || vote.error != null || vote.state == null) { if (!vote.busy) pending.value = null; return@LaunchedEffect }; val expected = if (p.second) null else p.first; if (vote.state?.choice == expected) { nextBurst.value += 1; bursts += Triple(nextBurst.value, p.first, if (p.second) "已取消" else "+1"); pending.value = null } else if (!vote.busy) pending.value = null }
    // One sprite image serves both button icons and the marker.
    val pkAsset = imageResource(Res.drawable.work_detail_pk_preview)
    val dirtCount = vote.state?.dirtCount ?: 0L
    val goldCount = vote.state?.goldCount ?: 0L
    val known = vote.state != null
    // Only an explicit canVote of false marks the viewer as owner; with no state the notice stays
    // hidden and taps are disabled by the null check instead.
    val owner = vote.state?.canVote == false
    val dirtWeight = dirtCount.toDouble()
    val totalVotes = dirtWeight + goldCount
    // Rounded dirt share; gold takes the remainder so known shares sum to 100. Example: 1 dirt and
    // 2 gold gives 33 and 67. With no votes both are 0.
    val dirtPercent = if (totalVotes > 0) ((dirtWeight / totalVotes) * 100).roundToInt() else 0
    val goldPercent = if (totalVotes > 0) 100 - dirtPercent else 0
    val dirtColor = Color(0xFF92521C); val goldColor = Color(0xFFFFA000); val bloodGold = Color(0xFFB86B00)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (owner) Text("创作者不能给自己的作品点金或点屎", color = dirtColor, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Local composable for one side; side picks the icon drawing and count colour, while
            // color tints the bursts.
            @Composable fun Vote(choice: String, label: String, color: Color, side: Int) {
                Box(contentAlignment = Alignment.Center) {
                    // Taps are accepted only with known state, no request in flight and a
                    // non-owner viewer. The pending check also drops a second tap until the first
                    // resolves. Merged semantics expose the column as one button, selected when it
                    // matches the current choice.
                    Column(Modifier.width(60.dp).semantics(mergeDescendants = true) { contentDescription = label; selected = vote.state?.choice == choice }.clickable(enabled = !owner && !vote.busy && vote.state != null, role = Role.Button) { if (pending.value == null) { pending.value = choice to (vote.state?.choice == choice); onVote(choice) } }.padding(vertical = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Icons are cropped from the shared preview sprite sheet.
                        Canvas(Modifier.size(48.dp)) {
                            // The dirt icon uses a fixed pixel crop of the image, stretched to the
                            // 48dp canvas.
                            if (side == 0) drawImage(pkAsset, srcOffset = IntOffset(15, 245), srcSize = IntSize(285, 290), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                            else {
                                // Gold coordinates are given against a 390-pixel-wide reference
                                // and scaled by s to the real image width, while u maps a 56-unit
                                // square onto the canvas. For a 780-pixel image s is 2, so the
                                // crop starts at (662, 96) and spans 112 pixels.
                                val s = pkAsset.width/390f; val u = size.width/56f
                                val iconSrc = IntSize((56*s).roundToInt(), (56*s).roundToInt())
                                drawImage(pkAsset, srcOffset = IntOffset((331*s).roundToInt(), (48*s).roundToInt()), srcSize = iconSrc, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
                                // A light panel inset 5 units covers the icon centre, then the
                                // inner 46-unit area is drawn again at 39.1 units tall and shifted
                                // down to 8.45, so that part appears vertically compressed.
                                drawRoundRect(color = Color(0xFFFFF9E7), topLeft = Offset(5*u,5*u), size = Size(46*u,46*u), cornerRadius = CornerRadius(6*u,6*u))
                                drawImage(pkAsset, srcOffset = IntOffset((336*s).roundToInt(), (53*s).roundToInt()), srcSize = IntSize((46*s).roundToInt(), (46*s).roundToInt()), dstOffset = IntOffset((5*u).roundToInt(), (8.45f*u).roundToInt()), dstSize = IntSize((46*u).roundToInt(), (39.1f*u).roundToInt()))
                            }
                        }
                        // An em dash replaces the count until the state is known.
                        Text((if (!known) "—" else if (side == 0) dirtCount.toString() else goldCount.toString()) + " 次", color = if (side == 0) dirtColor else bloodGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 18.sp)
                    }
                    // Only this side's bursts are drawn; keying by id keeps each burst's
                    // Animatable across recompositions as others are added or removed.
                    bursts.filter { it.second == choice }.forEach { burst -> key(burst.first) {
                        val floating = remember { Animatable(0f) }
                        // Runs once per burst: after the 850 ms rise it removes itself from the
                        // list, which ends its composition.
                        LaunchedEffect(Unit) { floating.animateTo(1f, tween(850)); bursts.remove(burst) }
                        // Offset and alpha are read inside graphicsLayer, so the animation updates
                        // the layer without recomposing; at the end the label is 48dp higher and
                        // fully transparent.
                        Text(burst.third, Modifier.align(Alignment.TopCenter).graphicsLayer { translationY = -48.dp.toPx() * floating.value; alpha = 1f - floating.value }, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = color)
                    } }
                }
            }
            // Dirt sits on the left and gold on the right; the middle box takes the remaining
            // width through its weight.
            Vote("DIRT", "点屎", dirtColor, 0)
            BoxWithConstraints(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                // Label size is half the width in dp minus 4, divided by six times the font scale
                // and clamped to 11–14. Example: 200dp at scale 1 gives 96/6 = 16, clamped to 14;
                // at scale 1.3 it gives about 12.3.
                val width = maxWidth.value/2f - 4f; val scale = LocalDensity.current.fontScale; val colorSize = (width/(6f*scale)).coerceIn(11f, 14f)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("含屎量 ${if (known) dirtPercent else "—"}%", Modifier.weight(1f), color = dirtColor, fontSize = colorSize.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start, lineHeight = (colorSize+4).sp)
                        Text(
                            text = "含金量 ${if (known) goldPercent else "—"}%",
                            modifier = Modifier.weight(1f),
                            color = bloodGold,
                            fontSize = colorSize.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            lineHeight = (colorSize + 4).sp
                        )
                    }
                    // Dirt share of the bar, or 0.5 with no votes, which centres both the split
                    // and the marker.
                    val progress = if (totalVotes > 0) dirtPercent/100f else 0.5f
                    Box(Modifier.fillMaxWidth().padding(vertical = 2.dp), contentAlignment = Alignment.Center) {
                        // The split bar is composed only while the state is unknown. Each spacer
                        // is added only for a positive weight, because Compose rejects a zero
                        // weight, so at 0 or 1 a single colour fills the bar.
                        if (!known) Row(Modifier.fillMaxWidth().height(20.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF1E8D8), RoundedCornerShape(10.dp)), Arrangement.Start, Alignment.Top) {
                            if (progress > 0f) Spacer(Modifier.fillMaxHeight().weight(progress).background(Brush.verticalGradient(colors = listOf(Color(0xFFC08040), dirtColor, Color(0xFF713509)))))
                            if (progress < 1f) Spacer(Modifier.fillMaxHeight().weight(1f - progress).background(Brush.verticalGradient(colors = listOf(Color(0xFFFFED3A), goldColor, Color(0xFFFF8500)))))
                        }
                        PkFlowLight(Modifier.fillMaxWidth().height(20.dp), known, progress)
                        // Marker sits at the split point between the two shares.
                        Canvas(Modifier.size(width = 28.dp, height = 32.dp).graphicsLayer { val travel = this@BoxWithConstraints.maxWidth.toPx(); translationX = travel * (progress - 0.5f) }) { val w = size.width; val h = size.height
                            // The marker is offset from centre by the full width times (progress −
                            // 0.5), so at 0.8 on a 300-pixel box it moves 90 pixels right. The
                            // outline is a closed twelve-point polygon in fractions of the canvas,
                            // so it scales with the 28×32dp marker.
                            val star = Path().apply { moveTo(.81f * w, 0f); lineTo(.67f * w, .34f * h); lineTo(w, .23f * h); lineTo(.81f * w, .49f * h); lineTo(.83f * w, .74f * h); lineTo(.55f * w, .74f * h); lineTo(.25f * w, h); lineTo(.33f * w, .75f * h); lineTo(0f, .82f * h); lineTo(.2f * w, .57f * h); lineTo(.27f * w, .34f * h); lineTo(.44f * w, .34f * h); close() }
                            // A fixed pixel region of the image is stretched to the canvas and
                            // shown only inside the outline.
                            clipPath(star) { drawImage(pkAsset, srcOffset = IntOffset(810, 260), srcSize = IntSize(240, 280), dstSize = IntSize(w.toInt(), h.toInt())) }
                        }
                    }
                }
            }
            // Gold passes goldColor for its bursts, while its count and label use the darker
            // bloodGold.
            Vote("GOLD", "点金", goldColor, 1)
        }
    }
}
