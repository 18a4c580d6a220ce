package com.obrivex.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.obrivex.android.platform.AppListing
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
