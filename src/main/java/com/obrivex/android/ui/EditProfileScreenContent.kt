/*
 * Builds an edit-profile page in Compose from state holders that the caller owns. One class draws
 * the page: a top bar with close and save over a scrolling form for avatar, banner, nickname,
 * username and bio, plus a status hint. The other class slides a surface, built from the same
 * inputs, in and out horizontally. Both only read and write the shared states (saving, upload
 * kind, media stage, discard confirmation, requested media kind, banner actions). Saving, closing
 * and picking are handed to the view model, the close and save action objects, and the image
 * picker.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.UserProfile
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally

/**
 * Page body as a composable function object. Every flag it tests is read through `.value` at the
 * moment it is used, so changes to these states recompose or re-gate the page without rebuilding
 * the object.
 */
internal class EditProfileScreenPageContent(
    private val hasUnsavedTextChanges: Boolean,
    private val onClose: () -> Unit,
    private val mediaStage: State<String?>,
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
    private val displayedProfile: UserProfile,
    private val visibleBanner: String?,
    private val mediaPicker: ImageAttachPicker,
    private val requestedMediaKind: MutableState<String?>,
    private val showBannerActions: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部：关闭、标题、保存
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The close handler is rebuilt only when the unsaved-change flag or `onClose`
                // changes. The `saving` and `confirmDiscard` holders are captured as they were
                // when it was built.
                val closeAction = remember(hasUnsavedTextChanges, onClose) {
                    EditProfileRequestClose(
                        hasUnsavedTextChanges = hasUnsavedTextChanges,
                        onClose = onClose,
                        saving = saving,
                        confirmDiscard = confirmDiscard,
                    )
                }
                // Closing is disabled while a save is in flight.
                IconButton(onClick = closeAction, enabled = !saving.value) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "关闭",
                    )
                }
                Text(
                    text = "编辑主页",
                    modifier = Modifier.weight(1f),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The keys cover the text fields, stage, callback and view model, but not
                // `saving`, `uploadingMediaKind` or `cropBytes`. Those holders are passed in as
                // first seen.
                val saveAction = remember(mediaStage, nickname, username, bio, onClose, vm) {
                    EditProfileSaveProfile(
                        vm = vm,
                        saving = saving,
                        uploadingMediaKind = uploadingMediaKind,
                        mediaStage = mediaStage,
                        cropBytes = cropBytes,
                        nickname = nickname,
                        username = username,
                        bio = bio,
                        onClose = onClose,
                    )
                }
                // 保存为纯文字按钮（TextButton）
                TextButton(
                    onClick = saveAction,
                    enabled = !saving.value &&
                        uploadingMediaKind.value == null &&
                        mediaStage.value == null &&
                        nickname.value.isNotBlank() &&
                        hasUnsavedTextChanges,
                    shape = AppCorners.control,
                ) { EditProfileSaveLabel(saving)(this) }
            }
            HorizontalDivider()

            // 主体：顶部头像横幅（点头像编辑）+ 字段列表 + 审核提示
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reading the value here makes the body recompose when an upload starts or ends,
                // so the header sees the current kind.
                val uploadingKind = uploadingMediaKind.value
                // The guard inside the lambda reads the states at click time, not composition
                // time, so it reflects the latest upload, stage and saving values.
                val chooseAvatar = remember(mediaStage, mediaPicker) {
                    {
                        if (uploadingMediaKind.value == null && mediaStage.value == null && !saving.value) {
                            // The requested kind is set before the gallery opens, so it is already
                            // recorded when the picker starts.
                            requestedMediaKind.value = "AVATAR"
                            mediaPicker.pickFromGallery()
                        }
                    }
                }
                // Unlike the avatar, choosing a banner does not open the picker here. It only
                // raises the banner-actions flag under the same three guards.
                val chooseBanner = remember(mediaStage) {
                    {
                        if (uploadingMediaKind.value == null && mediaStage.value == null && !saving.value) {
                            showBannerActions.value = true
                        }
                    }
                }
                ProfilePartEditProfileMediaHeader(
                    displayName = displayName,
                    handle = handle,
                    avatarUrl = displayedProfile.avatarUrl,
                    bannerUrl = visibleBanner,
                    uploadingMediaKind = uploadingKind,
                    onChooseAvatar = chooseAvatar,
                    onChooseBanner = chooseBanner,
                )
                Spacer(Modifier.height(8.dp))
                // Input is cut to the first 20 characters, so pasting 25 keeps characters 1 to 20.
                // The row also receives the same limit as `maxLength`.
                val setNickname = remember(nickname) {
                    { value: String -> nickname.value = value.take(20) }
                }
                ProfilePartEditProfileEditableRow(
                    title = "昵称",
                    value = nickname.value,
                    onValueChange = setNickname,
                    placeholder = "填写昵称",
                    maxLength = 20,
                    singleLine = true,
                )
                // Same truncation rule as the nickname, with a limit of 16 characters.
                val setUsername = remember(username) {
                    { value: String -> username.value = value.take(16) }
                }
                ProfilePartEditProfileEditableRow(
                    title = "Wovoon 号",
                    value = username.value,
                    onValueChange = setUsername,
                    placeholder = "填写 Wovoon 号",
                    maxLength = 16,
                    singleLine = true,
                )
                // Same truncation rule with a limit of 300 characters. This is the only multi-line
                // field.
                val setBio = remember(bio) {
                    { value: String -> bio.value = value.take(300) }
                }
                ProfilePartEditProfileEditableRow(
                    title = "简介",
                    value = bio.value,
                    onValueChange = setBio,
                    placeholder = "介绍你的创作、作品或玩法偏好",
                    maxLength = 300,
                    singleLine = false,
                )
                Spacer(Modifier.height(10.dp))
                // A non-null media stage message always wins. Otherwise the moderation status
                // picks the text: "PENDING_REVIEW" says the profile is under review and the old
                // images are kept, "REJECTED" asks the user to choose again, and any other value,
                // including null, shows the default save-and-review instructions.
                Text(
                    text = mediaStage.value ?: when (displayedProfile.profileModerationStatus) {
                        "PENDING_REVIEW" -> "资料正在审核，通过后会自动同步到各端；当前保留原图。"
                        "REJECTED" -> "上次资料未通过审核，原图已保留，请重新选择。"
                        else -> "修改文字后点击右上角保存。\n头像和封面单独审核，通过后自动更新。"
                    },
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = AppPalette.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Animated shell for the edit-profile surface. It holds the same inputs plus `motionVisible`, and
 * forwards all of them unchanged.
 */
@Suppress("LongParameterList")
internal class EditProfileScreenContent(
    private val motionVisible: Boolean,
    private val hasUnsavedTextChanges: Boolean,
    private val onClose: () -> Unit,
    private val mediaStage: State<String?>,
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
    private val displayedProfile: UserProfile,
    private val visibleBanner: String?,
    private val mediaPicker: ImageAttachPicker,
    private val requestedMediaKind: MutableState<String?>,
    private val showBannerActions: MutableState<Boolean>,
) {
    /**
     * Drives a horizontal slide from `motionVisible`. It builds the surface object on each
     * composition and calls it at once inside `PageMotionContent`.
     */
    @Composable
    operator fun invoke() {
        // The transition state is remembered with an initial value of false, and its target is
        // reassigned on every composition. If the page first appears with `motionVisible` true,
        // the mismatch runs the enter animation instead of showing the page already in place.
        val visible = remember { MutableTransitionState(false) }.apply { targetState = motionVisible }
        AnimatedVisibility(
            visibleState = visible,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(tween(320, easing = AppMotion.easing)) { it },
            exit = slideOutHorizontally(tween(320, easing = AppMotion.easing)) { it },
        ) {
            // `active` gets the raw flag rather than the transition state. Content inside
            // therefore sees false as soon as the exit begins, while the slide-out is still
            // running.
            PageMotionContent(
                active = motionVisible,
                content = {
                    EditProfileScreenSurface(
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
