package com.obrivex.android.ui

import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.obrivex.android.platform.LlmModelInfo

/**
 * Chat input bar: attachment previews, text row with attach, mic and send or stop, then model chip
 * and deep mode toggle. Attachments arrive as pairs of id and data URL; removing one reports only
 * the id.
 */
@Composable
private fun Composer(
    running: Boolean,
    online: Boolean,
    modelName: String,
    deepMode: Boolean,
    models: List<LlmModelInfo>,
    selectedModel: String,
    onSelectModel: (String) -> Unit,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    onDeepModeChange: (Boolean) -> Unit,
    attachments: List<Pair<String, String>>,
    onAttach: (ByteArray, String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
) {
    // Kept as a state object, not just a delegate, so the remembered send and speech lambdas can
    // hold it and see later edits. rememberSaveable keeps the draft across configuration changes,
    // while the menu and picker flags below use remember and reset to closed.
    val inputState = rememberSaveable { mutableStateOf("") }
    var input by inputState
    var modelMenuExpanded by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Wraps onAttach so the picker receives one callback instance that changes only when onAttach
    // does.
    val onAttachImage = remember(onAttach) { { bytes: ByteArray, mime: String -> onAttach(bytes, mime) } }
    val img = rememberImageAttachPicker(onAttachImage)
    // 语音输入：识别结果追加到输入框；不直接发送，由用户编辑后手动发送。
    val onSpeechResult = remember(inputState) {
        { text: String -> input = if (input.isBlank()) text else "$input $text" }
    }
    val speech = rememberSpeechInput(onSpeechResult)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // 图片预览（已暂存）。
        if (attachments.isNotEmpty()) {
            // Remembered on attachments and onRemoveAttachment, so LazyRow gets the same content
            // lambda until the list or the remove callback changes. Each item is a pair of id and
            // data URL. The decode inside is remembered per dataUrl, so it runs once per image,
            // not on every recomposition.
            val attachmentItems = remember(attachments, onRemoveAttachment) {
                { scope: LazyListScope ->
                    scope.items(attachments) { (id, dataUrl) ->
                        val bytes = remember(dataUrl) {
                            // Only the part after the first comma is decoded. For
                            // "data:image/png;base64,QUJD" the comma is at index 21 and "QUJD"
                            // goes to Base64.decode. With no comma, or if decoding throws, bytes
                            // is null.
                            val comma = dataUrl.indexOf(',')
                            if (comma >= 0) {
                                runCatching {
                                    Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
                                }.getOrNull()
                            } else null
                        }
                        // An entry whose bytes are null renders nothing here, including its remove
                        // button.
                        if (bytes != null) {
                            Box {
                                AsyncImage(
                                    model = bytes,
                                    contentDescription = "已添加的图片",
                                    modifier = Modifier
                                        .size(64.dp)
                                        .clip(AppCorners.card),
                                    contentScale = ContentScale.Crop,
                                )
                                // A 20 dp button aligned to the top end of the 64 dp thumbnail, so
                                // it overlaps the corner of the image.
                                IconButton(
                                    onClick = { onRemoveAttachment(id) },
                                    modifier = Modifier.align(Alignment.TopEnd).size(20.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "移除",
                                        tint = Color.White,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                content = attachmentItems,
            )
        }

        // 输入行：📎 + 输入框 + 语音 + 发送按钮同排。
        Surface(
            shape = AppCorners.card,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
        ) {
            Row(
                modifier = Modifier.padding(start = 2.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { showPicker = true }) {
                    AttachIcon()
                }
                // Capped at five lines so long drafts scroll inside the field instead of pushing
                // the rest of the bar off screen.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { InputPlaceholder(online) },
                    keyboardOptions = KeyboardOptions.Default,
                    maxLines = 5,
                    // 去掉输入框自带边框与底色，由外层统一圆角边框容器承载描边。
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                        focusedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedBorderColor = androidx.compose.ui.graphics.Color.Transparent,
                    ),
                )
                IconButton(onClick = { speech.start() }) {
                    MicIcon()
                }
                // While a reply is running the send button is replaced by stop, so a new message
                // cannot be sent until it ends. Sending does not depend on online; the placeholder
                // tells the user offline messages are queued.
                if (running) {
                    FilledIconButton(onClick = onStop) {
                        StopIcon()
                    }
                } else {
                    // Keyed on inputState rather than on the text, so doSend gets the state holder
                    // and reads the text current at click time. A new lambda is built when
                    // attachments or onSend change, so the list sent is the one last passed in,
                    // not the one present when the button first appeared.
                    val onSendClick = remember(inputState, attachments, onSend, keyboard, focusManager) {
                        { doSend(attachments, onSend, keyboard, focusManager, inputState) }
                    }
                    FilledIconButton(
                        onClick = onSendClick,
                    ) {
                        SendIcon()
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // 模型选择 + 深度模式按钮同排（发送由输入行右侧按钮承担）。
        // 模型选择器：点击下拉切换大模型；离线时下拉给出提示。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.clickable { modelMenuExpanded = true },
                    shape = AppCorners.card,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(5.dp))
                        // Kept to one line so a long model name does not grow the chip's height.
                        Text(
                            modelName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        Icon(
                            imageVector = Icons.Default.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
                // Placed inside the same Box as the chip so the menu is anchored to it, opening
                // from its top start.
                DropdownMenu(
                    expanded = modelMenuExpanded,
                    onDismissRequest = { modelMenuExpanded = false },
                    modifier = Modifier.width(238.dp),
                    shape = AppCorners.card,
                    containerColor = appPopupContainerColor(),
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                    border = appPopupBorder(),
                ) {
                    // 离线优先于"空列表"提示。
                    if (!online) {
                        // In the offline and empty branches the item only closes the menu and
                        // onSelectModel is never called.
                        DropdownMenuItem(
                            text = { OfflineLabel() },
                            onClick = { modelMenuExpanded = false },
                            colors = appDropdownMenuItemColors(),
                        )
                    } else if (models.isEmpty()) {
                        DropdownMenuItem(
                            text = { NoModelsLabel() },
                            onClick = { modelMenuExpanded = false },
                            colors = appDropdownMenuItemColors(),
                        )
                    } else {
                        // Each entry passes info.id to onSelectModel and then closes the menu.
                        // Selection state comes back through selectedModel, not from here.
                        models.forEach { info ->
                            DropdownMenuItem(
                                text = { ModelLabel(info, selectedModel) },
                                onClick = {
                                    onSelectModel(info.id)
                                    modelMenuExpanded = false
                                },
                                leadingIcon = { ModelLeadingIcon(info, selectedModel) },
                                colors = appDropdownMenuItemColors(),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.width(8.dp))

            // 深度模式开关按钮。选中填充 primaryContainer，未选中用低 alpha surface；
            // 按钮形状走统一 card 圆角。
            val depthShape = AppCorners.card
            // The background, icon tint and label colour animate separately. Each call has its own
            // label so the three animations can be told apart.
            val depthBg = animatedSelectionColor(
                if (deepMode) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                "chatDepthBackground",
            )
            // deepMode is in the key so the lambda always sends the opposite of the current value.
            // Keyed only on the callback, it would keep sending the value flipped from the first
            // render.
            val onDepthClick = remember(onDeepModeChange, deepMode) {
                { onDeepModeChange(!deepMode) }
            }
            Surface(
                modifier = Modifier.clickable(onClick = onDepthClick),
                shape = depthShape,
                color = depthBg,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val depthTint = animatedSelectionColor(
                        if (deepMode) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.secondary,
                        "chatDepthIcon",
                    )
                    Icon(
                        imageVector = Icons.Default.Palette,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = depthTint,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "深度模式",
                        fontSize = 12.sp,
                        color = animatedSelectionColor(
                            if (deepMode) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            "chatDepthLabel",
                        ),
                    )
                }
            }
        }
    }

    // Rendered outside the Column so it does not take part in the composer layout. showPicker is
    // the only thing that opens or closes it.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(
                    onClick = { showPicker = false },
                    shape = AppCorners.control,
                ) {
                    DismissLabel()
                }
            },
            title = { PickerTitle() },
            text = {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppCorners.card)
                            .clickable {
                                // The dialog is dismissed before the camera is launched, so it is
                                // not left open behind the capture screen or on return.
                                showPicker = false
                                img.takePhoto()
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text("拍照", fontSize = 15.sp)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppCorners.card)
                            .clickable {
                                // Same order as the camera row: close the dialog first, then open
                                // the gallery.
                                showPicker = false
                                img.pickFromGallery()
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text("从相册选择", fontSize = 15.sp)
                    }
                }
            },
        )
    }
}

@Composable
private fun AttachIcon() {
    androidx.compose.material3.Icon(imageVector = Icons.Default.Add, contentDescription = "添加附件", tint = MaterialTheme.colorScheme.primary)
}

@Composable
private fun MicIcon() {
    androidx.compose.material3.Icon(imageVector = Icons.Default.Mic, contentDescription = "语音输入", tint = MaterialTheme.colorScheme.primary)
}

@Composable
private fun StopIcon() {
    androidx.compose.material3.Icon(imageVector = Icons.Default.Stop, contentDescription = "停止生成")
}

@Composable
private fun SendIcon() {
    androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
}

@Composable
private fun InputPlaceholder(online: Boolean) {
    // The offline placeholder says messages are queued because the send button stays enabled while
    // offline.
    Text(if (online) "输入消息…" else "离线中，消息将排队…")
}

@Composable
private fun PickerTitle() {
    Text("添加图片")
}

@Composable
private fun DismissLabel() {
    Text("取消")
}

@Composable
private fun NoModelsLabel() = Text(
    "暂无可用模型",
    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
)

@Composable
private fun OfflineLabel() = Text(
    "机器人离线中，暂时无法切换大模型",
    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
)

/**
 * Shows the model id, not a display name. Selected entries get the selected border, fill and a
 * heavier weight; others get a faint outline and surface.
 */
@Composable
private fun ModelLabel(info: LlmModelInfo, selectedModel: String) {
    val selected = isSelectedModel(info, selectedModel)
    Row(
        modifier = Modifier
            .clip(AppCorners.indicator)
            .border(
                width = 0.5.dp,
                color = if (selected) appSelectedBorderColor()
                else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                shape = AppCorners.indicator,
            )
            .background(
                if (selected) appSelectedContainerColor()
                else MaterialTheme.colorScheme.surface.copy(alpha = 0.16f),
            )
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            info.id,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a check only for the selected model; for others the leading slot stays empty.
 */
@Composable
private fun ModelLeadingIcon(info: LlmModelInfo, selectedModel: String) {
    if (isSelectedModel(info, selectedModel)) {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "已选择",
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(16.dp),
        )
    }
}
