package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.obrivex.android.platform.UserProfile

/**
 * Bundles every value and state holder the edit-profile page needs, so it can be called as one
 * composable.
 */
@Suppress("LongParameterList")
private class EditProfileScreenContent(
    private val motionVisible: Boolean,
    private val hasUnsavedTextChanges: Boolean,
    private val onClose: () -> Unit,
    private val mediaStage: State<String>,
    private val nickname: MutableState<String>,
    private val vm: AppViewModel,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
    private val uploadingMediaKind: MutableState<String?>,
    private val cropBytes: MutableState<ByteArray?>,
    private val displayName: String,
    private val handle: String,
    private val displayedProfile: UserProfile?,
    private val visibleBanner: String?,
    private val mediaPicker: ImageAttachPicker,
    private val requestedMediaKind: MutableState<String?>,
    private val showBannerActions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Starts from false so the enter slide also runs on first show; targetState is reassigned
        // on every recomposition, so flipping motionVisible starts the enter or exit.
        val visible = remember { MutableTransitionState(false) }.apply { targetState = motionVisible }
        // The offset lambda returns the full width, so the page enters from and leaves toward the
        // right edge, taking 320 ms each way.
        AnimatedVisibility(
            visibleState = visible,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(tween(320, easing = AppMotion.easing)) { it },
            exit = slideOutHorizontally(tween(320, easing = AppMotion.easing)) { it },
        ) {
            // active follows motionVisible, not the transition, so it turns false as soon as the
            // exit starts, while the content is still sliding out.
            PageMotionContent(
                active = motionVisible,
                content = {
                    EditProfileScreenPageContent(
                        hasUnsavedTextChanges = hasUnsavedTextChanges,
                        onClose = onClose,
                        mediaStage = mediaStage,
                        nickname = nickname,
                        vm = vm,
                        username = username,
                        bio = bio,
                        saving = saving,
                        confirmDiscard = confirmDiscard,
                        uploadingMediaKind = uploadingMediaKind,
                        cropBytes = cropBytes,
                        displayName = displayName,
                        handle = handle,
                        displayedProfile = displayedProfile,
                        visibleBanner = visibleBanner,
                        mediaPicker = mediaPicker,
                        requestedMediaKind = requestedMediaKind,
                        showBannerActions = showBannerActions,
                    )()
                },
            )
        }
    }
}
