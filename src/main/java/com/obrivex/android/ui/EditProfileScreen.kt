package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.UserProfile

/**
 * The edit-profile page (EditProfileScreenContent draws it): nickname, Wovoon number and bio start
 * from [initial]; the avatar goes straight to the gallery, the banner offers the gallery or an
 * official banner. Closing with unsaved text asks twice before discarding.
 */
@Composable
fun EditProfileScreen(vm: AppViewModel, initial: UserProfile, onClose: () -> Unit, active: Boolean) {
    val profile = vm.profile.collectAsState()
    val mediaStage = vm.profileMediaStage.collectAsState()
    val nickname = remember(initial.id) { mutableStateOf(initial.nickname) }
    val username = remember(initial.id) { mutableStateOf(initial.username) }
    val bio = remember(initial.id) { mutableStateOf(initial.bio) }
    val saving = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmDiscardFinal = remember { mutableStateOf(false) }
    val uploadingMediaKind = remember { mutableStateOf<String?>(null) }
    val cropBytes = remember { mutableStateOf<ByteArray?>(null) }
    val requestedMediaKind = remember { mutableStateOf<String?>(null) }
    val showBannerActions = remember { mutableStateOf(false) }
    val displayed = profile.value?.takeIf { it.id == initial.id } ?: initial
    val mediaPicker = rememberImageAttachPicker { bytes, mime ->
        val kind = requestedMediaKind.value ?: return@rememberImageAttachPicker
        requestedMediaKind.value = null
        uploadingMediaKind.value = kind
        vm.uploadProfileMedia(kind, bytes, mime) { _, error ->
            uploadingMediaKind.value = null
            error?.let { showToast(it) }
        }
    }
    val hasUnsavedTextChanges = nickname.value != displayed.nickname || username.value != displayed.username ||
        bio.value != displayed.bio
    val close = EditProfileRequestClose(hasUnsavedTextChanges, onClose, saving, confirmDiscard)
    PlatformBackHandler(active, onBack = close)
    EditProfileScreenContent(
        motionVisible = active,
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
        displayName = displayed.nickname.ifBlank { displayed.username },
        handle = "@${displayed.username}",
        displayedProfile = displayed,
        visibleBanner = resolvedProfileBannerUrl(null, displayed.bannerUrl),
        mediaPicker = mediaPicker,
        requestedMediaKind = requestedMediaKind,
        showBannerActions = showBannerActions,
    )()
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            title = { Text("放弃修改？") },
            text = { Text("修改的资料还没有保存。") },
            confirmButton = { EditProfileScreenConfirm(confirmDiscard, confirmDiscardFinal)() },
            dismissButton = { TextButton(onClick = { confirmDiscard.value = false }) { Text("继续编辑") } },
        )
    }
    if (confirmDiscardFinal.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscardFinal.value = false },
            title = { Text("确定放弃？") },
            text = { Text("放弃后本次修改不会保留。") },
            confirmButton = { TextButton(onClick = { confirmDiscardFinal.value = false; onClose() }) { Text("放弃") } },
            dismissButton = { TextButton(onClick = { confirmDiscardFinal.value = false }) { Text("取消") } },
        )
    }
    if (showBannerActions.value) {
        AlertDialog(
            onDismissRequest = { showBannerActions.value = false },
            title = { Text("更换背景") },
            text = {
                Column {
                    TextButton(onClick = {
                        showBannerActions.value = false
                        requestedMediaKind.value = "BANNER"
                        mediaPicker.pickFromGallery()
                    }) { Text("从相册选择") }
                    OfficialProfileBanners.forEach { banner ->
                        TextButton(onClick = {
                            showBannerActions.value = false
                            vm.uploadOfficialProfileBanner(banner) { _, message -> showToast(message) }
                        }) { Text(banner.label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showBannerActions.value = false }) { Text("取消") } },
        )
    }
}

/** The banner with the avatar over it; tapping either starts its change, a spinner marks an upload. */
@Composable
fun ProfilePartEditProfileMediaHeader(
    displayName: String,
    handle: String,
    avatarUrl: String,
    bannerUrl: String?,
    uploadingMediaKind: String?,
    onChooseAvatar: () -> Unit,
    onChooseBanner: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().height(190.dp)) {
        Box(Modifier.fillMaxWidth().height(130.dp).background(Color(0xFFE9ECF2)).clickable(onClick = onChooseBanner)) {
            if (!bannerUrl.isNullOrBlank() && !isOfficialProfileBannerUrl(bannerUrl)) {
                AsyncImage(bannerUrl, contentDescription = "背景", modifier = Modifier.fillMaxWidth().height(130.dp), contentScale = ContentScale.Crop)
            }
            if (uploadingMediaKind == "BANNER") CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp))
            Text("更换背景", Modifier.align(Alignment.TopEnd).padding(12.dp), color = AppPalette.textSecondary, fontSize = 12.sp)
        }
        Row(Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp), verticalAlignment = Alignment.Bottom) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFD5DAE3)).clickable(onClick = onChooseAvatar)) {
                if (avatarUrl.isNotBlank()) {
                    AsyncImage(avatarUrl, contentDescription = "头像", modifier = Modifier.size(72.dp), contentScale = ContentScale.Crop)
                }
                if (uploadingMediaKind == "AVATAR") CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp))
            }
            Column(Modifier.padding(start = 12.dp, bottom = 6.dp)) {
                Text(displayName, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(handle, color = AppPalette.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** One editable field of the page: its title and a text field with the count against [maxLength]. */
@Composable
fun ProfilePartEditProfileEditableRow(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    maxLength: Int,
    singleLine: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text("${value.length}/$maxLength", color = AppPalette.textSecondary, fontSize = 12.sp)
        }
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder) },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
        )
    }
}

/** Saves the text fields; a running save, upload or media stage keeps it from starting. Success closes the page. */
internal fun saveProfile(
    vm: AppViewModel,
    saving: MutableState<Boolean>,
    uploadingMediaKind: MutableState<String?>,
    mediaStage: State<String?>,
    cropBytes: MutableState<ByteArray?>,
    nickname: MutableState<String>,
    username: MutableState<String>,
    bio: MutableState<String>,
    onClose: () -> Unit,
) {
    if (saving.value || uploadingMediaKind.value != null || mediaStage.value != null || cropBytes.value != null) return
    saving.value = true
    vm.updateProfile(username.value, nickname.value, bio.value) { saved, message ->
        saving.value = false
        showToast(message)
        if (saved) onClose()
    }
}

/** Closes at once when nothing is unsaved; otherwise asks first (the profile editor's close, [closeProfileEditor]). */
internal fun requestClose(
    hasUnsavedTextChanges: Boolean,
    onClose: () -> Unit,
    saving: MutableState<Boolean>,
    confirmDiscard: MutableState<Boolean>,
) {
    ProfileEditorCloseAction(hasUnsavedTextChanges, false, onClose, saving, confirmDiscard)()
}

/**
 * The editor's close: nothing happens during a save; with an unsaved change ([unsavedText] or
 * [unsavedMedia]) the discard question opens, otherwise the page closes.
 */
@Suppress("UNCHECKED_CAST")
internal fun closeProfileEditor(
    unsavedText: Boolean,
    unsavedMedia: Boolean,
    onClose: Function0<*>?,
    saving: MutableState<*>,
    confirmDiscard: MutableState<*>,
): Any? {
    if (saving.value == true) return Unit
    if (unsavedText || unsavedMedia) (confirmDiscard as MutableState<Boolean>).value = true else onClose?.invoke()
    return Unit
}
