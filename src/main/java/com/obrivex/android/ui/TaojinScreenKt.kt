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
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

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

private fun runAnimation(
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    generation: MutableIntState,
    opening: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    // Bump the generation before cancelling, so the cancelled run's finally block sees a mismatch
    // and leaves the opening flag set for this run.
    val previous = animationJob(animationJob)
    setGeneration(generation, generation(generation) + 1)
    val expected = generation(generation)
    previous?.cancel()
    // Set synchronously so a repeat tap is rejected by open's guard before the coroutine starts.
    setOpening(opening, true)
    val next = scope.launch {
        try {
            // Wait for the cancelled run to finish its cleanup, so two actions never drive the
            // same Animatables at once.
            previous?.join()
            action()
        } finally {
            // Only the most recent run may clear the opening flag.
            if (generation(generation) == expected) setOpening(opening, false)
        }
    }
    setAnimationJob(animationJob, next)
}

internal suspend fun closeGift(
    pose: State<TaojinPose>,
    closeProgress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    openAnimation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    closeFrom: MutableState<TaojinPose>,
    closing: MutableState<Boolean>,
    opened: MutableState<Boolean>,
) {
    // Capture the current pose before the closing flag flips, so timelinePose continues from the
    // same pose without a jump.
    setCloseFrom(closeFrom, pose.value)
    closeProgress.snapTo(0f)
    setClosing(closing, true)
    setOpened(opened, false)
    closeProgress.animateTo(1f, tween(220, easing = LinearEasing))
    // Reset the open progress before clearing closing, so the pose switches back to the fully
    // closed opening pose.
    openAnimation.snapTo(0f)
    setClosing(closing, false)
}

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
    // Remember the account so a switch during the 1.4 s animation can be detected before playback
    // starts.
    val accountVersion = runtime.authStore.accountVersion
    setRecommendationError(error, null)
    runAnimation(scope, animationJob, animationGeneration, opening) {
        try {
            if (isOpened(opened)) closeGift(pose, closeProgress, openProgress, closeFrom, closing, opened)
            // A null result means the 30 s limit was hit; a failed or empty selection is handled
            // separately below.
            val selected = withTimeoutOrNull(30_000) { select(runtime) }
            if (selected == null) {
                setRecommendationError(error, "网络响应较慢，请重试")
                return@runAnimation
            }
            val listing = selected.getOrNull() ?: run {
                setRecommendationError(error, "近30天暂无可试玩的新游戏")
                return@runAnimation
            }
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            openProgress.animateTo(1f, tween(1_400, easing = LinearEasing))
            // Stop before any side effects if this run was cancelled or superseded during the
            // animation.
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
    // Reading value inside composition or a snapshot observer subscribes the caller, so later
    // writes trigger recomposition there.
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

/**
 * Writing intValue stores the Int without boxing, unlike MutableState<Int>.
 */
private fun setCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Internal, unlike the other helpers, so other files in this module can set it.
 */
internal fun setListing(state: MutableState<AppListing>, listing: AppListing) {
    state.value = listing
}

private fun readSecondFlag(state: State<Boolean>): Boolean {
    return state.value
}
