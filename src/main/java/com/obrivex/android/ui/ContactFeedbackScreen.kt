/*
 * Builds a full-screen contact and feedback page in Compose and sends feedback through the view
 * model. ContactFeedbackScreen wraps the content in a key on the account UI generation, so all
 * form state is rebuilt when that value changes. ContactFeedbackContent keeps the form fields,
 * attached images, preview, error and submitting flag as MutableState holders and passes the
 * holders to ContactFeedbackColumnContent, so both read and write the same state. submitFeedback
 * takes holders of the same kinds and writes the receipt number or an error back into them.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.obrivex.android.platform.FeedbackImage
import kotlinx.coroutines.launch

@Composable
fun ContactFeedbackScreen(vm: AppViewModel, onClose: () -> Unit, onRequestLogin: () -> Unit) {
    // When the generation changes, key starts a new group, so every remember and rememberSaveable
    // value below it is discarded and the form starts empty.
    val generation by vm.accountUiGeneration.collectAsState()
    key(generation) { ContactFeedbackContent(vm, onClose, onRequestLogin) }
}

@Composable
private fun ContactFeedbackContent(
    model: AppViewModel,
    onClose: () -> Unit,
    onRequestLogin: () -> Unit,
) {
    // These holders use rememberSaveable and survive activity recreation, while the error,
    // submitting flag, images and preview below use remember and are lost on recreation.
    val tabState = rememberSaveable { mutableStateOf(0) }
    val creatorGroupState = rememberSaveable { mutableStateOf(false) }
    var creatorGroup by creatorGroupState
    val descriptionState = rememberSaveable { mutableStateOf("") }
    val contactPhoneState = rememberSaveable { mutableStateOf("") }
    val contactQQState = rememberSaveable { mutableStateOf("") }
    val receiptState = rememberSaveable { mutableStateOf("") }
    // A non-blank receipt means a submission succeeded, and the picker callback then ignores new
    // images.
    val submittedReceiptNumber by receiptState
    val submitErrorState = remember { mutableStateOf("") }
    var submitError by submitErrorState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val imagesState = remember { mutableStateOf<List<FeedbackImage>>(emptyList()) }
    var images by imagesState
    val previewState = remember { mutableStateOf<FeedbackImage?>(null) }
    var previewImage by previewState
    // Set to false on dispose, so a picker result that arrives after the screen has left
    // composition is dropped and changes no state.
    val attachAllowed = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        onDispose { attachAllowed.value = false }
    }
    // An image is added only while the screen is composed, no submission is running and nothing
    // has been submitted yet.
    val attachImage = rememberImageAttachPicker { bytes, mime ->
        if (attachAllowed.value && !submitting && submittedReceiptNumber.isBlank()) {
            // The cap is five images: with five attached, a sixth is refused with a message and
            // the list stays unchanged.
            if (images.size >= 5) {
                submitError = "最多上传 5 张图片，请先移除不需要的图片"
            } else try {
                // Builds a new list instead of changing the old one, so the state sees a new value
                // and recomposes.
                images = images + FeedbackImage(bytes, mime)
                submitError = ""
            } catch (error: IllegalArgumentException) {
                submitError = error.message.orEmpty()
            }
        }
    }
    val loggedIn = model.loggedIn.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val orange = Color(0xFFFF9800)

    // Copies the delegated property into a local val, so Kotlin can smart-cast it to non-null
    // inside the dialog lambdas.
    val previewPicked = previewImage
    if (previewPicked != null) {
        // Both dismissing the dialog and its button clear previewImage, which removes the dialog
        // on the next composition.
        AlertDialog(
            onDismissRequest = { previewImage = null },
            confirmButton = { TextButton(onClick = { previewImage = null }, shape = AppCorners.control) { Text("关闭") } },
            text = {
                AsyncImage(
                    model = previewPicked.bytes,
                    contentDescription = "反馈图片预览",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    contentScale = ContentScale.Fit,
                )
            },
        )
    }

    // Back always closes the whole page, even while the preview dialog is open.
    PlatformBackHandler(enabled = true, onBack = onClose)
    Surface(Modifier.fillMaxSize().zIndex(24f), color = Color(0xFFFAF9F7)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) { AppBackButton(onClose); Text("联系与反馈", fontWeight = FontWeight.Bold, fontSize = 20.sp) }
            // weight(1f) gives the scrolling body all the height left under the header row, so
            // only the body scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Surface(shape = AppCorners.card, color = Color.White) {
                    Column(Modifier.padding(vertical = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("作者联系方式", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                            // The two chips share one boolean: the chip matching creatorGroup is
                            // filled blue with white text, and the other is grey.
                            Surface(Modifier.padding(end = 8.dp).clickable { creatorGroup = false }, shape = CircleShape, color = if (!creatorGroup) Color(0xFF5B8CFF) else Color(0xFFF4F6FA)) {
                                Text("联系作者", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = if (!creatorGroup) Color.White else Color(0xFF8A9097), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Surface(Modifier.padding(end = 12.dp).clickable { creatorGroup = true }, shape = CircleShape, color = if (creatorGroup) Color(0xFF5B8CFF) else Color(0xFFF4F6FA)) {
                                Text("创作者群聊", Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = if (creatorGroup) Color.White else Color(0xFF8A9097), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Forum, contentDescription = null, tint = Color(0xFF5B8CFF), modifier = Modifier.size(24.dp))
                                Spacer(Modifier.width(10.dp))
                                // The shown number and the copied number both follow creatorGroup,
                                // so they always match.
                                Text(if (creatorGroup) "QQ群: 100000001" else "QQ: 100000002", fontWeight = FontWeight.Bold)
                            }
                            TextButton(onClick = { clipboard.setText(AnnotatedString(if (creatorGroup) "100000001" else "100000002")) }) { Text("复制", fontWeight = FontWeight.Bold, color = Color(0xFF5B8CFF)) }
                        }
                        // ContactFeedbackColumnContent returns a composable lambda, and the
                        // trailing () runs it here in this Column.
                        ContactFeedbackColumnContent(
                            orange, receiptState, descriptionState, contactPhoneState, contactQQState, loggedIn, onRequestLogin, scope, model,
                            tabState, creatorGroupState, clipboard, submittingState, attachImage, imagesState, previewState, submitErrorState,
                        )()
                    }
                }
            }
        }
    }
}

/** Copies the official group's number (the group page's 复制 QQ 群号). */
@Composable
internal fun ContactFeedbackClipboardContent(clipboard: ClipboardManager) {
    // This number is fixed and does not depend on any creatorGroup choice.
    val number = "1000000002"
    TextButton(onClick = { clipboard.setText(AnnotatedString(number)) }, modifier = Modifier.fillMaxWidth(), shape = AppCorners.control) {
        // CopyQqGroupLabel returns a function of the button's RowScope, which is called with this.
        CopyQqGroupLabel(number)(this)
    }
}

/**
 * Sends the feedback the contact page holds; on success the receipt number replaces the form and the
 * attached images are dropped, else the error is shown. [sending] is cleared after either.
 */
internal suspend fun submitFeedback(
    model: AppViewModel,
    description: MutableState<String>,
    contactPhone: MutableState<String>,
    contactQQ: MutableState<String>,
    images: MutableState<List<FeedbackImage>>,
    receipt: MutableState<String>,
    submitError: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // Sets the flag and clears the old error before the call, so the UI shows progress and no
    // stale error while waiting.
    submitting.value = true
    submitError.value = ""
    // Any failure thrown by model.submitFeedback ends in onFailure instead of leaving this
    // function.
    runCatching {
        // Text fields are trimmed before sending, but the stored state keeps the text as typed.
        model.submitFeedback(
            category = "advice",
            categoryText = "意见反馈",
            content = description.value.trim(),
            contactPhoneText = contactPhone.value.trim(),
            contactQQText = contactQQ.value.trim(),
            images = images.value,
        )
    }.onSuccess { created ->
        receipt.value = created.formattedReceiptNumber
        // Images are dropped only on success, so after a failure they stay attached for another
        // try.
        images.value = emptyList()
    }.onFailure { error ->
        submitError.value = if (error is FeedbackSubmitException && error.isRetryable) {
            "提交可能已到达服务器，但最终确认失败。如果反馈记录中已经出现这段内容，请不要重复提交；请稍后再查看记录。"
        } else {
            // Other errors show their own message, or a generic retry-later text when the message
            // is null.
            error.message ?: "暂时无法提交反馈，请稍后重试。"
        }
    }
    // Runs after either branch, so the submitting flag is reset on both success and failure.
    submitting.value = false
}
