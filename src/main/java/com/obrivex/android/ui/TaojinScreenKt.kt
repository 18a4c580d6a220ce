package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.appForegroundState
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.taojin_title
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import kotlin.math.sin

private val GoldOrange = Color(0xFFFF8500)
private val TaojinInk = Color(0xFF315570)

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
    val player by vm.workPlayer.state.collectAsState()
    // The gift animates and accepts opens only when the app is foregrounded, this page is shown
    // with motion allowed, and no player is running.
    val active = foreground && LocalPageDisplayed.current && LocalPageMotionActive.current && player == null
    val phase = remember { Animatable(0f) }
    val timeline = remember { Animatable(0f) }
    val closeProgress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    var opening by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    var closeFrom by remember { mutableStateOf(TaojinMotion.pose(0f)) }
    var rules by remember { mutableStateOf(false) }
    var animationJob by remember { mutableStateOf<Job?>(null) }
    var animationGeneration by remember { mutableIntStateOf(0) }
    var recommendationError by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf<AppListing?>(null) }
    val playSession = remember { TaojinPlaySession() }
    val accountStore = vm.runtime?.authStore?.accountSession
    val accountSession = accountStore?.collectAsState()?.value
    // Falls back to the store's account version, then 0, so the effects below still have a stable
    // key without a session.
    val accountRevision = accountSession?.revision ?: vm.runtime?.authStore?.accountVersion ?: 0L
    // An account change drops the feedback and play session state tied to the previous account.
    LaunchedEffect(accountRevision) {
        feedback = null
        playSession.clear()
    }
    // Restarted per account revision so finished listings are matched against the freshly cleared
    // session.
    LaunchedEffect(vm, accountRevision) {
        vm.workPlayer.state.collect { playerState ->
            playSession.finishedListing(playerState, vm)?.let { feedback = it }
        }
    }
    // While closing, the pose follows closeProgress from the captured closeFrom; otherwise it
    // follows the opening timeline.
    val pose = remember {
        derivedStateOf {
            if (closing) TaojinMotion.closePose(closeFrom, closeProgress.value) else TaojinMotion.pose(timeline.value)
        }
    }
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The press squash is held at rest during opening so it does not fight the opening animation.
    val press = animateFloatAsState(
        targetValue = if (pressed && !opening) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 500f),
        label = "giftTouch"
    )
    LaunchedEffect(active) {
        if (active) {
            // While active, this collection suspends until a change of `active` cancels the
            // effect, so the reset below runs only on the inactive pass.
            val durationScale = coroutineContext[MotionDurationScale]
            snapshotFlow { durationScale?.scaleFactor ?: 1f }.collectLatest { factor ->
                phase.snapTo(factor)
            }
            return@LaunchedEffect
        }
        // Bumping the generation before cancelling keeps any still-running launch from writing its
        // end state after this reset.
        animationGeneration += 1
        animationJob?.cancel()
        animationJob = null
        timeline.snapTo(0f)
        closeProgress.snapTo(0f)
        opening = false
        opened = false
        closing = false
    }
    // While the player or feedback sheet is up, back is left to them and this handler stays
    // disabled.
    val backEnabled = LocalPageBackEnabled.current && player == null && feedback == null
    PlatformBackHandler(backEnabled) {
        when {
            rules -> rules = false
            // Back presses are swallowed while the close animation runs, so it cannot be restarted
            // or the screen closed midway.
            closing -> Unit
            opened || opening -> {
                animationGeneration += 1
                val generation = animationGeneration
                animationJob?.cancel()
                // Close starts from the current pose, so closing mid-opening continues from where
                // the gift is instead of jumping.
                closeFrom = pose.value
                closing = true
                animationJob = scope.launch {
                    closeProgress.snapTo(0f)
                    closeProgress.animateTo(1f)
                    // Only the newest launch may reset state. A close superseded by a later open
                    // or by going inactive bumps the generation, so it returns here instead of
                    // clearing the newer animation's flags.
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
        // Ignored while inactive, already opening, closing, or while the player runs.
        if (!active || opening || closing || player != null) return
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        recommendationError = null
        feedback = null
        animationGeneration += 1
        val generation = animationGeneration
        animationJob?.cancel()
        // Taken from the current pose, including a close in progress that this open interrupts.
        closeFrom = pose.value
        opened = false
        opening = true
        animationJob = scope.launch {
            closeProgress.snapTo(0f)
            timeline.snapTo(0f)
            timeline.animateTo(1f)
            // A newer open, close or inactive reset bumped the generation, so this open must not
            // mark the gift opened or start a recommendation.
            if (generation != animationGeneration) return@launch
            opening = false
            opened = true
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
        val giftWidth = minOf(maxWidth - 36.dp, 440.dp)
        // Scales with the available height but stays clamped, e.g. 700dp gives 143.5dp, while
        // 400dp gives 82dp and is raised to 106dp.
        val giftHeight = (maxHeight * 0.205f).coerceIn(106.dp, 168.dp)
        // 700dp gives 318.5dp; 400dp gives 182dp, raised to 232dp.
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
            // The box is 90% of unboxHeight while the stage uses requiredSize at the full height,
            // so the stage overflows it by 5% above and below.
            Box(
                Modifier
                    .width(giftWidth)
                    .height(0.9f * unboxHeight),
                contentAlignment = Alignment.Center
            ) {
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
                            // Scaling about a point near the bottom keeps the gift's base roughly
                            // planted while it squashes.
                            transformOrigin = TransformOrigin(0.5f, 0.84f)
                            val base = 1 + breath
                            // At rest with no breath this is 0.84; at full charge width grows to
                            // 1.1 × 0.84 = 0.924.
                            scaleX = (base + 0.1f * charge - 0.04f * rebound + press.value * 0.045f) * 0.84f
                            // At full charge height drops to 0.87 × 0.84 ≈ 0.731, the opposite of
                            // scaleX, for a squash.
                            scaleY = (base - 0.13f * charge + 0.065f * rebound - press.value * 0.055f) * 0.84f
                            rotationZ = pose.value.shake * 3.2f
                            translationX = pose.value.shake * 4.dp.toPx()
                            // Lifts the stage by 5.44% of its height, e.g. about 17.3dp at
                            // 318.5dp. Charge then pushes it down by up to 9dp and rebound lifts
                            // it by up to 6dp.
                            translationY = -size.height * 0.0544f + charge * 9.dp.toPx() - rebound * 6.dp.toPx()
                        }
                        .semantics {
                            contentDescription = "随机推荐礼盒"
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
    // The feedback stays in state while inactive or playing and the sheet reappears when both
    // clear.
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
