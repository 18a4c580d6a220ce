/*
 * Renders a gift-box screen where a tap or a button press plays an opening animation and then asks
 * a play session to pick a random recent work and open it in the work player. TaojinScreen owns
 * the motion state: an idle phase clock, an opening timeline and a closing progress. TaojinMotion
 * folds these into one pose, and GiftStage reads that pose in its draw and graphicsLayer blocks.
 * Each open, close or deactivation bumps a generation counter and cancels the previous job, so a
 * stale coroutine that resumes late does not overwrite newer flags. Selection pages through the
 * store API for works published in the last 30 days, with a 30-second timeout and an
 * account-version check before anything opens.
 */
package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.zIndex
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.taojin_game_portal
import com.obrivex.android.resources.taojin_gift_body
import com.obrivex.android.resources.taojin_gift_lid
import org.jetbrains.compose.resources.painterResource
import kotlin.math.sin
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.times
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.resources.taojin_title
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Main text and icon color for the screen; lighter variants come from copy(alpha = ...) rather
 * than separate constants.
 */
private val TaojinInk = Color(0xFF315570)

// Tap handling: clears the dismissed flag first, ignores taps while busy,
// runs the animation when there is something left to show, otherwise finishes.
private fun onTaojinScreenTap(
    onFinished: () -> Unit,
    dismissed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    hasRules: MutableState<Boolean>,
    animating: MutableState<Boolean>,
    progress: State<Float>,
    fadeAnim: Animatable<Float, *>,
    scaleAnim: Animatable<Float, *>,
    visible: MutableState<Boolean>,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    step: MutableIntState
) {
    // A pending dismissed flag swallows one tap: that tap only clears the flag and starts nothing,
    // so the following tap is handled normally.
    if (readDismissed(dismissed)) {
        writeDismissed(dismissed, false)
    } else if (!readBusy(busy)) {
        // The animation runs when rules are left to show or a run is already in flight.
        // `animating` is passed to runAnimation as its opening flag, so it stays true until the
        // newest run ends. Example: busy, hasRules and animating all false means nothing is left
        // to show, and the tap finishes through onFinished.
        if (readHasRules(hasRules) || readAnimating(animating)) {
            // runAnimation cancels any earlier run and joins it before this block starts, so the
            // fade and scale of two runs do not overlap.
            runAnimation(
                scope,
                job,
                step,
                animating,
                taojinScreenAnimationBlock(
                    progress = progress,
                    fadeAnim = fadeAnim,
                    scaleAnim = scaleAnim,
                    visible = visible,
                    busy = busy,
                    hasRules = hasRules
                )
            )
        } else {
            onFinished()
        }
    }
}

/**
 * Modal rules sheet: the dialog's dismiss request (back or an outside tap) and the body's button
 * both call onDismiss, so the caller clears its flag in one place.
 */
@Composable
private fun TaojinRulesDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = Color.White) {
            TaojinRulesDialogBody(onDismiss)
        }
    }
}

@Composable
private fun TaojinRuleRow(title: String, heading: String, detail: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The fixed 34dp width makes every heading column start at the same x, whatever the width
        // of the step label.
        Text(
            text = title,
            modifier = Modifier.width(34.dp),
            color = Color(0xFFC36B17),
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
        // weight(1f) gives the heading and detail all remaining width, so long detail text wraps
        // inside it instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(heading, color = TaojinInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = detail,
                modifier = Modifier.padding(top = 6.dp),
                color = TaojinInk.copy(alpha = 0.76f),
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
        }
    }
}

/**
 * Accent for the sparkle icon; the button's shadow colors use the same RGB with low alpha.
 */
private val GoldOrange = Color(0xFFFF8500)

/**
 * Card under the gift with a status headline, the main action button and a three-step strip.
 * `opened` and `opening` pick the texts and icons, and `opening` takes precedence. The button is
 * enabled only when `enabled` is true and `opening` is false, so a run cannot be started twice
 * from here.
 */
@Composable
private fun RecommendationControls(opened: Boolean, opening: Boolean, enabled: Boolean, onRecommend: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(26.dp)
    // Heights grow with the font scale, never below their base size.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Example: at fontScale 1.3 these become 62.4dp, 75.4dp and 39dp. At 0.85 the scale is raised
    // to 1, giving 48dp, 58dp and 30dp.
    val actionHeight = (48 * fontScale).dp
    val buttonHeight = (58 * fontScale).dp
    val stepRowHeight = (30 * fontScale).dp
    Column(
        modifier.background(Color.White.copy(alpha = .72f), shape).border(1.dp, Color(0xFFFFE9D4), shape).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FlowRow moves the hint onto a second line when a large font or a narrow width no longer
        // fits both pieces side by side. SpaceBetween pushes them to opposite edges when they fit.
        FlowRow(
            Modifier.fillMaxWidth().heightIn(min = actionHeight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        ) {
            Row(Modifier.align(Alignment.CenterVertically).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(20.dp), tint = GoldOrange)
                // `opening` is checked first, so a re-open while a pick is already shown reads as
                // preparing rather than ready.
                Text(
                    if (opening) "正在准备" else if (opened) "推荐已就绪" else "新游随机推荐",
                    Modifier.padding(start = 6.dp),
                    color = TaojinInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp
                )
            }
            Row(Modifier.align(Alignment.CenterVertically), verticalAlignment = Alignment.CenterVertically) {
                Text("轻触礼盒也可开启", color = TaojinInk.copy(alpha = .8f), fontSize = 14.sp)
                Icon(Icons.Filled.TouchApp, null, Modifier.padding(start = 4.dp).size(20.dp), tint = TaojinInk.copy(alpha = .8f))
            }
        }
        Spacer(Modifier.height(8.dp))
        val buttonShape = RoundedCornerShape(19.dp)
        // The button draws its own gradient, border and shadow over transparent container colors.
        // The disabled colors are also transparent with white content, so a disabled button looks
        // the same; only the gradient changes while opening.
        Button(
            onClick = onRecommend, enabled = enabled && !opening,
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight)
                .shadow(9.dp, buttonShape, ambientColor = Color(0x26FF8500), spotColor = Color(0x42FF8500))
                .background(
                    Brush.linearGradient(
                        if (opening) listOf(Color(0xFFFFB044), Color(0xFFFF9636)) else listOf(Color(0xFFFFA322), Color(0xFFFF7900))
                    ), buttonShape
                )
                .border(1.dp, Color.White.copy(alpha = .5f), buttonShape),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White, disabledContainerColor = Color.Transparent, disabledContentColor = Color.White),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
        ) {
            // Replay icon once a recommendation has been shown, the controller icon before that.
            Icon(if (opened) Icons.Filled.Replay else Icons.Filled.SportsEsports, null, Modifier.size(25.dp))
            // weight(1f) lets the label fill the space between the two icons. maxLines 1 with an
            // ellipsis keeps the fixed-height button from growing.
            Text(
                if (opening) "正在为你推荐…" else if (opened) "再推荐一次" else "一键开玩",
                Modifier.weight(1f).padding(horizontal = 10.dp),
                fontSize = 23.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Box(Modifier.size(30.dp).background(Color.White.copy(alpha = .2f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.ArrowForward, null, Modifier.size(19.dp))
            }
        }
        // The row height follows stepRowHeight, so the strip grows with the font scale like the
        // rows above.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 19.dp, bottom = 3.dp)
                .height(stepRowHeight),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RecommendationStep("01", "推荐")
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = TaojinInk.copy(alpha = .26f))
            RecommendationStep("02", "试玩")
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = TaojinInk.copy(alpha = .26f))
            RecommendationStep("03", "评价")
        }
    }
}

// A tinted label chip followed by its step text on one row.
@Composable
private fun RecommendationStep(label: String, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier
                .background(AppPalette.controlContainer, RoundedCornerShape(5.dp))
                .padding(horizontal = 5.dp, vertical = 3.dp),
            color = AppPalette.onControlContainer,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = TaojinInk.copy(alpha = 0.88f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Gift stage: draws the gift body, portal, lid, light and confetti layers.
@Composable
private fun GiftStage(
    phase: Animatable<Float, AnimationVector1D>,
    pose: State<TaojinPose>,
    press: State<Float>,
    modifier: Modifier,
) {
    // BoxWithConstraints exposes maxWidth, and every layer's size is derived from it, so the whole
    // stage scales with the width the caller gives it.
    BoxWithConstraints(modifier = modifier) {
        val cardWidth = maxWidth * 0.80f
        // Example: a maxWidth of 400dp gives a card 320dp wide and about 244.7dp tall.
        val cardHeight = cardWidth * 0.76476103f
        // Pose and phase are read inside the draw lambda, so their changes redraw this canvas
        // without recomposing GiftStage.
        Canvas(modifier = Modifier.matchParentSize()) {
            val value = pose.value
            val charge = value.charge
            val idleTime = phase.value
            val glowCenter = Offset(size.width * 0.50f, size.height * 0.61f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Color(0x35FFD17A), Color.Transparent),
                    center = glowCenter,
                    radius = size.width * 0.55f,
                ),
                radius = size.width * 0.55f,
                center = glowCenter,
            )
            // The shadow oval breathes between 0.945 and 1.055 of its width with the idle clock,
            // and full charge widens it by up to 0.12 more.
            val ovalScale = 1f + sin(idleTime) * 0.055f + charge * 0.12f
            val ovalCenter = Offset(size.width * 0.50f, size.height * 0.92f)
            // Scaling y by 0.18 around the oval's centre flattens the circle into a floor shadow
            // under the box.
            scale(ovalScale, 0.18f, ovalCenter) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x387E480F), Color.Transparent),
                        center = Offset(size.width * 0.50f, size.height * 0.92f),
                        radius = size.width * 0.38f,
                    ),
                    radius = size.width * 0.38f,
                    center = Offset(size.width * 0.50f, size.height * 0.92f),
                )
            }
            drawTaojinBurstBackdrop(value, idleTime)
        }

        // Gift body.
        Image(
            painter = painterResource(Res.drawable.taojin_gift_body),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = (-14).dp)
                .width(cardWidth)
                .height(cardHeight)
                .graphicsLayer {
                    // The transform is computed at draw time from pose and phase. At full charge
                    // the body sinks 9dp, widens 3% and shortens 4%. A press adds a further 1.8%
                    // width and takes away 2.2% height.
                    val value = pose.value
                    val scaleCharge = value.charge
                    translationY = sin(phase.value) * 7.dp.toPx() + 9.dp.toPx() * scaleCharge
                    rotationZ = value.shake * 2.4f + sin(phase.value) * 1.2f
                    val pressAmount = press.value
                    scaleX = 1f + 0.03f * scaleCharge + pressAmount * 0.018f
                    scaleY = 1f - 0.04f * scaleCharge - pressAmount * 0.022f
                },
            contentScale = ContentScale.FillBounds,
        )

        // Light glow from the box opening, then the game-card portal that rises as it is revealed.
        Canvas(modifier = Modifier.matchParentSize()) {
            val value = pose.value
            val idleTime = phase.value
            val revealAmount = value.reveal
            val charge = value.charge
            val mouth = Offset(size.width * 0.50f, size.height * 0.46f)
            // Example: with sin at 0 and no charge or reveal, the glow alpha is 0.18. With charge
            // and reveal both at 1 the sum is 1.45, which is clamped to 1.
            val coreAlpha = (0.18f + sin(idleTime) * 0.10f + charge * 0.65f + revealAmount * 0.62f)
                .coerceIn(0f, 1f)
            // Squashing y to 0.22 about the mouth point turns the radial glow into a thin ellipse
            // along the box opening.
            scale(1f, 0.22f, pivot = mouth) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Color.White.copy(alpha = coreAlpha),
                            Color(0xFFFFD054).copy(alpha = coreAlpha * 0.65f),
                            Color.Transparent,
                        ),
                        center = mouth,
                        radius = size.width * 0.36f,
                    ),
                    radius = size.width * 0.36f,
                    center = mouth,
                )
            }
            drawTaojinLightShafts(value, idleTime)
        }
        // The same modifier is reused for the shine canvas below, so both share one size,
        // position, alpha and transform, and the shine moves with the card.
        val portalModifier = Modifier
            .align(Alignment.Center)
            .zIndex(2f)
            .width(maxWidth * 0.54f)
            .height(maxWidth * 0.405f)
            .graphicsLayer {
                val value = pose.value
                val pop = value.portalPop
                alpha = value.reveal
                // Example: at pop 0 the card sits 65dp lower at 35% size; at pop 1 it sits 35dp
                // higher at full size. Both carry a 5dp idle bob. Alpha follows reveal, so the
                // card is invisible until reveal rises.
                translationY = (1f - pop) * 65.dp.toPx() - 35.dp.toPx() * pop +
                    sin(phase.value + 0.5f) * 5.dp.toPx()
                val scaleAmount = 0.35f + 0.65f * pop
                scaleX = scaleAmount
                scaleY = scaleAmount
                rotationZ = value.portalTilt
            }
        Image(
            painter = painterResource(Res.drawable.taojin_game_portal),
            contentDescription = null,
            modifier = portalModifier,
            contentScale = ContentScale.Fit,
        )

        // Card shine drawn over the portal's bounds.
        Canvas(
            modifier = portalModifier
                .zIndex(1f),
        ) {
            drawTaojinCardShine(pose.value, phase.value)
        }

        // Gift lid (separate layer).
        Image(
            painter = painterResource(Res.drawable.taojin_gift_lid),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = -cardHeight + cardWidth * 0.31f - 14.dp)
                .width(cardWidth * 1.015f)
                .height(cardWidth * 1.015f * 0.44228503f)
                .graphicsLayer {
                    // Example: with a 320dp card the lid is about 324.8 by 143.7dp, with a base
                    // offset of about -159.5dp from the bottom. Full lift raises it 45dp, slides
                    // it 8dp right, turns it -4 degrees and tilts it -16 degrees about x. The
                    // camera distance sets how much perspective that x tilt shows.
                    val value = pose.value
                    val chargeAmount = value.charge
                    val liftAmount = value.lift
                    val shakeAmount = value.shake
                    val reboundAmount = value.rebound
                    translationY = sin(phase.value) * 7.dp.toPx() - 18.dp.toPx() +
                        12.dp.toPx() * chargeAmount - 45.dp.toPx() * liftAmount
                    translationX = 8.dp.toPx() * liftAmount + 6.dp.toPx() * shakeAmount + 5.dp.toPx() * reboundAmount
                    rotationZ = shakeAmount * 3.8f - 4.0f * liftAmount + 6.0f * reboundAmount + sin(phase.value + 0.2f) * 1.2f
                    rotationX = liftAmount * -16f
                    cameraDistance = 16f * density
                    scaleX = 1f + 0.04f * chargeAmount + 0.04f * reboundAmount - press.value * 0.008f
                    scaleY = 1f - 0.04f * chargeAmount + 0.025f * reboundAmount
                },
            contentScale = ContentScale.FillBounds,
        )

        // Confetti behind the portal art.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(1f),
        ) {
            // The same confetti pass runs here with false and in the next layer with true. zIndex
            // 1 and 3 place the two calls under and over the portal at zIndex 2.
            drawTaojinConfetti(pose.value, phase.value, false)
        }
        // Confetti on top of the portal art.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(3f),
        ) {
            drawTaojinConfetti(pose.value, phase.value, true)
        }
        // Explosion flash above all other layers.
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .zIndex(4f),
        ) {
            // zIndex 4 puts the flash above every other layer of the stage.
            drawTaojinExplosionFlash(pose.value)
        }
    }
}

// The Taojin gift screen: its play state, its open/close animation, and the
// layout of the gift box, title, controls and rules dialog.
@Composable
fun TaojinScreen(
    vm: AppViewModel,
    bottomInset: Dp,
    onClose: () -> Unit,
    onRequestLogin: () -> Unit
) {
    val foreground by appForegroundState().collectAsState()
    // A non-null player state means a work is open; that blocks gift taps, back handling here and
    // the feedback sheet.
    val player by vm.workPlayer.state.collectAsState()
    // The gift animates and accepts taps only while the app is in the foreground, the page is
    // displayed with motion allowed and no work player is open.
    val active = foreground && LocalPageDisplayed.current && LocalPageMotionActive.current && player == null
    // phase is an idle clock in seconds fed to sin(). timeline drives the opening from 0 to 1, and
    // closeProgress drives a close from 0 to 1.
    val phase = remember { Animatable(0f) }
    val timeline = remember { Animatable(0f) }
    val closeProgress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    var opening by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // Holds the pose captured when a close begins, so the close can blend from wherever the
    // opening had reached.
    var closeFrom by remember { mutableStateOf(TaojinMotion.pose(0f)) }
    var rules by remember { mutableStateOf(false) }
    var animationJob by remember { mutableStateOf<Job?>(null) }
    // Each launched coroutine keeps the generation it started with. It only commits its final
    // flags if the counter still holds that value.
    var animationGeneration by remember { mutableIntStateOf(0) }
    var recommendationError by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf<AppListing?>(null) }
    // Remembered across recompositions. open() hands it the chosen listing through begin(), and
    // finishedListing reads from it when the player state changes.
    val playSession = remember { TaojinPlaySession() }
    val accountStore = vm.runtime?.authStore?.accountSession
    val accountSession = accountStore?.collectAsState()?.value
    // Example: with no runtime the revision is 0. With a runtime but no session flow, it falls
    // back to authStore.accountVersion.
    val accountRevision = accountSession?.revision ?: vm.runtime?.authStore?.accountVersion ?: 0L
    // A new account revision drops pending feedback and clears the play session, so one account's
    // listing is not offered to the next.
    LaunchedEffect(accountRevision) {
        feedback = null
        playSession.clear()
    }
    // Restarts when the account changes, so it works with the session just cleared. Each player
    // state passes through finishedListing, and a non-null result opens the feedback sheet.
    LaunchedEffect(vm, accountRevision) {
        vm.workPlayer.state.collect { playerState ->
            playSession.finishedListing(playerState, vm)?.let { feedback = it }
        }
    }
    // derivedStateOf recomputes only when closing, closeFrom or one of the two Animatables
    // changes. Draw-time readers then see the new pose without recomposing this screen.
    val pose = remember {
        derivedStateOf {
            if (closing) TaojinMotion.closing(closeFrom, closeProgress.value) else TaojinMotion.pose(timeline.value)
        }
    }
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The spring goes to 1 while the gift is held and back to 0 on release. It stays at 0 during
    // opening, so presses do not squash the box while it opens.
    val press = animateFloatAsState(
        targetValue = if (pressed && !opening) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 500f),
        label = "giftTouch"
    )
    // Restarts on every change of `active`. When true it runs the idle clock until cancelled; when
    // false it resets the opening state.
    LaunchedEffect(active) {
        if (active) {
            val durationScale = coroutineContext[MotionDurationScale]
            // collectLatest restarts the frame loop whenever the read factor changes. A factor of
            // 0 or less skips the loop, which freezes the idle clock.
            snapshotFlow { durationScale?.scaleFactor ?: 1f }.collectLatest { factor ->
                if (factor <= 0f) return@collectLatest
                // Infinite-animation frames: the loop ends with `active`, and an
                // InfiniteAnimationPolicy (as in tests with a self-advancing clock) can cancel it.
                var last = withInfiniteAnimationFrameNanos { it }
                while (true) {
                    val now = withInfiniteAnimationFrameNanos { it }
                    // Each frame adds the elapsed seconds divided by the factor. Example: a
                    // 16,666,667 ns frame at factor 1 adds about 0.0167; at factor 2 it adds about
                    // 0.0083, so idle motion runs at half speed.
                    phase.snapTo(phase.value + (now - last) / 1_000_000_000f / factor)
                    last = now
                }
            }
            // The frame loop ends only by cancellation, so the reset below runs only when the
            // effect starts with `active` false.
            return@LaunchedEffect
        }
        // Bumping the generation makes any coroutine that still resumes skip its final writes, and
        // the gift snaps back to closed. recommendationError and feedback keep their values.
        animationGeneration += 1
        animationJob?.cancel()
        animationJob = null
        timeline.snapTo(0f)
        closeProgress.snapTo(0f)
        opening = false
        opened = false
        closing = false
    }
    // Back is left unhandled here while a player or the feedback sheet is up.
    val backEnabled = LocalPageBackEnabled.current && player == null && feedback == null
    PlatformBackHandler(backEnabled) {
        // Back unwinds one layer per press: first the rules dialog, then an opened or opening
        // gift; only a closed gift leaves the screen. Presses during a close do nothing.
        when {
            rules -> rules = false
            closing -> Unit
            opened || opening -> {
                animationGeneration += 1
                val generation = animationGeneration
                animationJob?.cancel()
                // closeFrom must be captured before closing is set, because the pose switches to
                // TaojinMotion.closing(closeFrom, ...) as soon as closing is true.
                closeFrom = pose.value
                closing = true
                animationJob = scope.launch {
                    // closeProgress restarts from 0, so the blend begins exactly at the captured
                    // pose.
                    closeProgress.snapTo(0f)
                    closeProgress.animateTo(1f)
                    // An open or deactivation that starts during this close bumps the generation.
                    // This stale close then leaves the newer flags alone.
                    if (generation != animationGeneration) return@launch
                    timeline.snapTo(0f)
                    opening = false
                    opened = false
                    closing = false
                    animationJob = null
                }
            }
            else -> onClose()
        }
    }

    // Plays the opening timeline, then asks the play session for the next recommendation.
    fun openGift() {
        // Blocks an open while one is running or closing, while the screen is inactive and while a
        // player is open. An already opened gift may be opened again to get a new pick.
        if (!active || opening || closing || player != null) return
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        recommendationError = null
        feedback = null
        animationGeneration += 1
        val generation = animationGeneration
        animationJob?.cancel()
        closeFrom = pose.value
        opened = false
        opening = true
        animationJob = scope.launch {
            // Snapping closeProgress back clears any earlier close, and the opening replays from
            // timeline 0.
            closeProgress.snapTo(0f)
            timeline.snapTo(0f)
            timeline.animateTo(1f)
            // If anything bumped the generation during the animation, this run stops before
            // marking the gift opened or calling the session.
            if (generation != animationGeneration) return@launch
            opening = false
            opened = true
            // The returned message, or null on success, a login request or an account change,
            // replaces any earlier error under the controls.
            recommendationError = playSession.open(vm, onRequestLogin)
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFFFFBF5))
            .statusBarsPadding()
            .padding(bottom = bottomInset)
    ) {
        // Example: at a width of 360dp the gift area is 324dp; from 476dp upward it stays at
        // 440dp.
        val giftWidth = minOf(maxWidth - 36.dp, 440.dp)
        // Example: at a height of 800dp the title is 164dp and the stage 364dp. At 500dp both are
        // clamped up, to 106dp and 232dp.
        val giftHeight = (maxHeight * 0.205f).coerceIn(106.dp, 168.dp)
        val unboxHeight = (maxHeight * 0.455f).coerceIn(232.dp, 365.dp)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .width(giftWidth)
                    .height(46.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppBackButton(onClose)
                Text(
                    "淘金玩法",
                    Modifier.weight(1f),
                    color = TaojinInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Black
                )
                TextButton(onClick = { rules = true }) { Text("规则") }
            }
            Image(
                painter = painterResource(Res.drawable.taojin_title),
                contentDescription = "一键开玩，淘个好游戏",
                modifier = Modifier
                    .width(giftWidth)
                    .height(giftHeight),
                contentScale = ContentScale.Fit
            )
            Text(
                "你的下一款宝藏游戏，藏在这里。",
                modifier = Modifier.padding(top = 6.dp),
                color = TaojinInk,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            // The box is only 90% of the stage height, while GiftStage uses requiredSize with the
            // full height. The stage therefore overflows, centred on the box, and the translation
            // below moves it up.
            Box(
                Modifier
                    .width(giftWidth)
                    .height(0.9f * unboxHeight),
                contentAlignment = Alignment.Center
            ) {
                // GiftStage receives the pose and press State objects rather than their values, so
                // its layers read them at draw time and this screen does not recompose each frame.
                GiftStage(
                    phase,
                    pose,
                    press,
                    Modifier
                        .requiredSize(giftWidth, unboxHeight)
                        .graphicsLayer {
                            val charge = pose.value.charge
                            val rebound = pose.value.rebound
                            val breath = sin(phase.value) * 0.025f
                            transformOrigin = TransformOrigin(0.5f, 0.84f)
                            val base = 1 + breath
                            // Everything is scaled to 84% around a point 84% of the way down the
                            // stage. Charge squashes it wider and shorter, rebound stretches it
                            // back and a press adds a smaller squash. Example: at rest with sin at
                            // 0, both scales are 0.84.
                            scaleX = (base + 0.1f * charge - 0.04f * rebound + press.value * 0.045f) * 0.84f
                            scaleY = (base - 0.13f * charge + 0.065f * rebound - press.value * 0.055f) * 0.84f
                            rotationZ = pose.value.shake * 3.2f
                            translationX = pose.value.shake * 4.dp.toPx()
                            // The base shift lifts the stage by 5.44% of its height. Charge pushes
                            // it down 9dp and rebound lifts it 6dp.
                            translationY = -size.height * 0.0544f + charge * 9.dp.toPx() - rebound * 6.dp.toPx()
                        }
                        .semantics {
                            contentDescription = "随机推荐礼盒"
                            // closing is tested first because a close can begin while opening is
                            // still true, and the spoken state should then report the close.
                            stateDescription = when {
                                closing -> "收起中"
                                opening -> "开启中"
                                opened -> "已打开"
                                else -> "待开启"
                            }
                        }
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            enabled = active && !opening,
                            onClickLabel = "开启礼盒",
                            onClick = ::openGift
                        )
                )
            }
            // The controls take `active` as their enabled flag and call the same openGift as the
            // gift box, so both paths share its guards.
            RecommendationControls(
                opened,
                opening,
                active,
                ::openGift,
                Modifier
                    .width(giftWidth - 12.dp)
                    .padding(top = 4.dp, bottom = 16.dp)
            )
            recommendationError?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .width(giftWidth)
                        .padding(bottom = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // The sheet is held back while the screen is inactive or a player is open. feedback keeps its
    // value, so the sheet shows again once both conditions clear.
    if (active && player == null) {
        feedback?.let { listing ->
            TaojinFeedbackSheet(
                vm,
                listing,
                { feedback = null },
                onRequestLogin
            )
        }
    }
    if (rules) TaojinRulesDialog { rules = false }
}

/**
 * Thin readers and writers over MutableState and MutableIntState. They let the top-level helpers
 * below read and update state that is passed in as parameters.
 */
private fun isOpening(state: MutableState<Boolean>): Boolean = state.value

private fun setOpening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setOpened(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOpened(state: MutableState<Boolean>): Boolean = state.value

private fun isClosing(state: MutableState<Boolean>): Boolean = state.value

private fun setClosing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun closeFrom(state: MutableState<TaojinPose>): TaojinPose = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun animationJob(state: MutableState<Job?>): Job? = state.value

private fun generation(state: MutableIntState): Int = state.intValue

private fun recommendationError(state: MutableState<String?>): String? = state.value

private fun recommendation(state: MutableState<AppListing?>): AppListing? = state.value

/**
 * Same choice as the pose derivation in TaojinScreen: the closing blend from the captured pose
 * while closing is set, otherwise the opening pose at openProgress.
 */
private fun timelinePose(
    closeProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    openProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    closing: MutableState<Boolean>,
    closeFrom: MutableState<TaojinPose>,
): TaojinPose =
    if (isClosing(closing)) {
        TaojinMotion.closing(closeFrom(closeFrom), closeProgress.value)
    } else {
        TaojinMotion.pose(openProgress.value)
    }

/**
 * The generation is bumped and read before the new job starts, so each run owns one number.
 * Example: run A holds 1. Run B bumps the counter to 2 and cancels A. A's finally sees 2 and
 * leaves opening set; only B's finally, still at 2, clears it.
 */
private fun runAnimation(
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    generation: MutableIntState,
    opening: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    val previous = animationJob(animationJob)
    setGeneration(generation, generation(generation) + 1)
    val expected = generation(generation)
    previous?.cancel()
    // opening is set before the launched job runs, so any guard that reads it blocks a second call
    // at once.
    setOpening(opening, true)
    val next = scope.launch {
        try {
            // Joining waits until the cancelled run's finally has finished before the new action
            // touches the same animations.
            previous?.join()
            action()
        } finally {
            // Only the most recent run may clear the opening flag.
            if (generation(generation) == expected) setOpening(opening, false)
        }
    }
    setAnimationJob(animationJob, next)
}

/**
 * Captures the current pose, runs closeProgress from 0 to 1 over 220 ms linearly, then resets the
 * opening progress and clears closing. closeFrom and the snap to 0 come before closing is set, so
 * the first closing pose equals the captured pose.
 */
internal suspend fun closeGift(
    pose: State<TaojinPose>,
    closeProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    openAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    closeFrom: MutableState<TaojinPose>,
    closing: MutableState<Boolean>,
    opened: MutableState<Boolean>,
) {
    setCloseFrom(closeFrom, pose.value)
    closeProgress.snapTo(0f)
    setClosing(closing, true)
    setOpened(opened, false)
    closeProgress.animateTo(1f, tween(220, easing = LinearEasing))
    // Opening progress is reset only after the close has finished, while closing is still true, so
    // the visible pose does not jump to the start of the opening.
    openAnimation.snapTo(0f)
    setClosing(closing, false)
}

/**
 * Runs a recommendation with its opening animation inside runAnimation. It returns early while not
 * ready, while opening, while a player is open or while a recommendation is held. A missing
 * runtime ends it silently, and a missing or pending login goes to requestLogin.
 */
internal fun open(
    tiltReady: Boolean,
    viewModel: AppViewModel,
    requestLogin: () -> Unit,
    opening: MutableState<Boolean>,
    playerState: State<WorkPlayerState?>,
    recommendation: MutableState<AppListing?>,
    error: MutableState<String?>,
    feedback: HapticFeedback,
    openProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    playSession: TaojinPlaySession,
    opened: MutableState<Boolean>,
    pose: State<TaojinPose>,
    closeProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    closeFrom: MutableState<TaojinPose>,
    closing: MutableState<Boolean>,
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    animationGeneration: MutableIntState,
) {
    if (!tiltReady || isOpening(opening) || workPlayerState(playerState) != null || recommendation(recommendation) != null) return
    val runtime = viewModel.runtime ?: return
    if (!runtime.authStore.isLoggedIn || runtime.authStore.isLoginPending) {
        requestLogin()
        return
    }
    // The account version is read before the network call. A different value after the animation
    // means the account changed, and nothing opens.
    val accountVersion = runtime.authStore.accountVersion
    setRecommendationError(error, null)
    runAnimation(scope, animationJob, animationGeneration, opening) {
        try {
            // An already opened gift is closed first, so the next opening starts from progress 0.
            if (isOpened(opened)) closeGift(pose, closeProgress, openProgress, closeFrom, closing, opened)
            // Example: a selection that takes longer than 30,000 ms yields null here and shows the
            // slow-network message, with no opening played.
            val selected = withTimeoutOrNull(30_000) { select(runtime) }
            if (selected == null) {
                setRecommendationError(error, "网络响应较慢，请重试")
                return@runAnimation
            }
            // getOrNull gives null both for a failed Result and for a successful pick with no
            // listing, and both cases show the no-games message.
            val listing = selected.getOrNull() ?: run {
                setRecommendationError(error, "近30天暂无可试玩的新游戏")
                return@runAnimation
            }
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            // The 1.4 s linear opening starts only once a listing is in hand, so a failed
            // selection leaves the gift closed.
            openProgress.animateTo(1f, tween(1_400, easing = LinearEasing))
            // ensureActive throws if this run was cancelled, so a superseded run stops before the
            // account check and before the player opens.
            coroutineContext.ensureActive()
            if (runtime.authStore.accountVersion != accountVersion) return@runAnimation
            setOpened(opened, true)
            playSession.begin(listing, accountVersion)
            viewModel.workPlayer.open(WorkPlayRequest.fromListing(listing))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            setRecommendationError(error, "推荐暂不可用，请稍后重试")
        }
    }
}

// Small state readers and setters used by the Taojin screen's lambdas.

private fun readFirstFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readPlayerState(state: State<WorkPlayerState>): WorkPlayerState {
    return state.value
}

private fun setPose(state: MutableState<TaojinPose>, pose: TaojinPose) {
    state.value = pose
}

private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setListing(state: MutableState<AppListing>, listing: AppListing) {
    state.value = listing
}

private fun readSecondFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readDismissed(state: MutableState<Boolean>): Boolean = state.value

private fun writeDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun readHasRules(state: MutableState<Boolean>): Boolean = state.value

private fun readAnimating(state: MutableState<Boolean>): Boolean = state.value

private fun setGeneration(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setAnimationJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setCloseFrom(state: MutableState<TaojinPose>, pose: TaojinPose) {
    state.value = pose
}

private fun setRecommendationError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun workPlayerState(state: State<WorkPlayerState?>): WorkPlayerState? = state.value

// The tap animation: shows the layer, fades and scales it in, then clears busy and the rules flag.
// [progress] is read by the layer itself.
private fun taojinScreenAnimationBlock(
    progress: State<Float>,
    fadeAnim: Animatable<Float, *>,
    scaleAnim: Animatable<Float, *>,
    visible: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    hasRules: MutableState<Boolean>,
): suspend () -> Unit = {
    setBusy(busy, true)
    visible.value = true
    @Suppress("UNCHECKED_CAST")
    (fadeAnim as Animatable<Float, AnimationVector1D>).animateTo(1f)
    @Suppress("UNCHECKED_CAST")
    (scaleAnim as Animatable<Float, AnimationVector1D>).animateTo(1f)
    hasRules.value = false
    setBusy(busy, false)
}

/**
 * Title, three numbered rules laid out by TaojinRuleRow, and an end-aligned button that calls
 * onDismiss. The 18dp spacing separates every child, the button included.
 */
@Composable
private fun TaojinRulesDialogBody(onDismiss: () -> Unit) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("淘金规则", color = TaojinInk, fontSize = 21.sp, fontWeight = FontWeight.Black)
        TaojinRuleRow("01", "推荐", "开启礼盒，从近30天上新的作品中随机推荐一款可在手机上试玩的游戏。")
        TaojinRuleRow("02", "试玩", "推荐就绪后直接进入游戏，退出即完成一次淘金。")
        TaojinRuleRow("03", "评价", "试玩结束后可为作品投金或踩，并留下评论。")
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("知道了") }
    }
}

// The catalogue's newest works of the last 30 days, one page at a time, for the roulette.
private suspend fun select(runtime: com.obrivex.android.runtime.AppRuntime): Result<AppListing?> = runCatching {
    // runCatching turns exceptions from the page loader or from selectTaojinGame into a failed
    // Result. Each loader call fetches the given page of 50 works, newest first in descending
    // order, online only and published within 30 days.
    selectTaojinGame { page ->
        runtime.api.listStorePage(
            page = page,
            size = 50,
            sort = "NEWEST",
            targetDevice = null,
            techStack = null,
            q = null,
            categoryId = null,
            categoryCode = null,
            authorId = null,
            order = "desc",
            seed = null,
            onlineOnly = true,
            androidDownloadOnly = false,
            publishedDays = 30,
            verifyDiscoveryRules = false,
            awaitCategoryNames = false,
        )
    }
}

/**
 * The listing whose player ran and then closed, for the feedback sheet; a player that reaches
 * Running records the Taojin session under its play session id.
 */
internal fun TaojinPlaySession.finishedListing(player: WorkPlayerState?, vm: AppViewModel): AppListing? {
    // Without a runtime there is no account version to pass to observe, so no listing is returned.
    val authStore = vm.runtime?.authStore ?: return null
    // observe gets the player state and the current account version. Its callback records the
    // compliance play session id, when one is present, through recordTaojinSession.
    return observe(player, authStore.accountVersion) {
        vm.compliance.play.value.sessionId?.let(vm::recordTaojinSession)
    }
}

/**
 * Picks a random new work and opens it in the player; returns the message to show when nothing
 * could be opened. Without a signed-in account it asks for login instead.
 */
internal suspend fun TaojinPlaySession.open(vm: AppViewModel, requestLogin: () -> Unit): String? {
    // Plays no animation; it returns the message for the caller to show. null covers success, a
    // login request and an account change.
    val runtime = vm.runtime ?: return "推荐暂不可用，请稍后重试"
    if (!runtime.authStore.isLoggedIn || runtime.authStore.isLoginPending) {
        requestLogin()
        return null
    }
    val accountVersion = runtime.authStore.accountVersion
    return try {
        // Example: no answer within 30,000 ms gives the slow-network message; a failed or empty
        // pick gives the no-games message.
        val selected = withTimeoutOrNull(30_000) { select(runtime) } ?: return "网络响应较慢，请重试"
        val listing = selected.getOrNull() ?: return "近30天暂无可试玩的新游戏"
        // If the account changed during selection, the call ends quietly with null and nothing
        // opens for the new account.
        if (runtime.authStore.accountVersion != accountVersion) return null
        // begin hands the listing and the account version read before selection to the session
        // before the player opens.
        begin(listing, accountVersion)
        vm.workPlayer.open(WorkPlayRequest.fromListing(listing))
        null
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        "推荐暂不可用，请稍后重试"
    }
}
