package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Preview
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.obrivex.android.platform.LlmModelInfo
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.obrivex.android.persistence.TopicItem
import kotlinx.coroutines.CoroutineScope

// Preset chat suggestions: icon, accent colour, title and prompt text.
private val suggestions = listOf(
    Suggestion(Icons.Default.SportsEsports, Color(0xFFFF8A3D), "游戏上架资料", "帮我整理小游戏的商店简介、特色和玩法说明"),
    Suggestion(Icons.Default.AutoAwesome, Color(0xFF2BD466), "应用上架资料", "帮我整理应用的商店简介、核心功能和使用说明"),
    Suggestion(Icons.Default.Casino, Color(0xFFFF5DA2), "游戏社区话题", "帮我整理一篇关于游戏玩法设计的社区讨论帖"),
    Suggestion(Icons.Default.Brush, Color(0xFF7C5CFF), "设计社区话题", "帮我整理一篇关于界面与交互设计的社区讨论帖"),
    Suggestion(Icons.Default.Calculate, Color(0xFF49C6E5), "工具产品介绍", "帮我整理工具应用的功能亮点和适用场景"),
    Suggestion(Icons.Default.Extension, Color(0xFF5B8DEF), "版本更新说明", "帮我整理一份清晰的作品版本更新说明"),
)

/**
 * Root chat screen. The default view model is built through a factory, so it is scoped to the
 * current ViewModelStoreOwner and outlives recomposition.
 */
@Composable
fun ChatScreen(
    vm: ChatViewModel = viewModel(factory = viewModelFactory { initializer { ChatViewModel() } }),
    onRequestLogin: () -> Unit = {},
) {
    // Every view model flow is collected once here and passed down as plain values, so child
    // composables never read the flows themselves.
    val ready by vm.ready.collectAsState()
    val topics by vm.topics.collectAsState()
    val currentTopic by vm.currentTopicId.collectAsState()
    val messages by vm.messages.collectAsState()
    val running by vm.running.collectAsState()
    val modelName by vm.modelName.collectAsState()
    val online by vm.online.collectAsState()
    val models by vm.models.collectAsState()
    val selectedModel by vm.selectedModel.collectAsState()
    val deepMode by vm.deepMode.collectAsState()
    val pendingInteraction by vm.pendingInteraction.collectAsState()
    val previewPath by vm.previewPath.collectAsState()
    val previewDoc by vm.previewDoc.collectAsState()
    val artifacts by vm.artifacts.collectAsState()
    val attachments by vm.attachments.collectAsState()

    // 在线时拉取模型列表
    LaunchedEffect(online) { if (online) vm.ensureModels() }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // These flags use plain remember, so they are lost on a configuration change and any open
    // dialog closes.
    var showNewTopic by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }

    // On pick, the drawer close runs in a coroutine while switchTopic is called right away, so the
    // topic changes before the close animation ends.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            TopicDrawer(
                topics = topics,
                currentId = currentTopic,
                onPick = { id -> scope.launch { drawerState.close() }; vm.switchTopic(id) },
                onNew = { showNewTopic = true },
                onDelete = { vm.deleteTopic(it) },
            )
        },
    ) {
        Scaffold(
            topBar = {
                ChatTopBar(
                    online = online,
                    modelName = modelName,
                    scope = scope,
                    drawerState = drawerState,
                    vm = vm,
                    artifacts = artifacts,
                    onClearConversation = { showClearConfirm = true },
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            ChatBody(
                padding = padding,
                online = online,
                onRequestLogin = onRequestLogin,
                vm = vm,
                ready = ready,
                messages = messages,
                artifacts = artifacts,
                running = running,
                modelName = modelName,
                deepMode = deepMode,
                models = models,
                selectedModel = selectedModel,
                attachments = attachments,
            )
        }
    }

    // 协助弹窗
    val pending = pendingInteraction
    // The state is copied into a local first because a delegated property cannot be smart-cast to
    // non-null.
    if (pending != null) {
        InteractionDialog(pending) { reply -> vm.resolveInteraction(reply) }
    }

    // Web 预览
    val path = previewPath
    // The runner stays shown only while previewPath is non-null. Its close callback goes to the
    // view model and does not touch local state.
    if (path != null) {
        FullScreenRunner("运行", Icons.Default.Preview, { vm.closePreview() }) { PreviewWebView(path, Modifier.fillMaxSize()) }
    }
    // 文档查看
    val doc = previewDoc
    if (doc != null) {
        FullScreenRunner("文档", Icons.Default.Description, { vm.closeDoc() }) { MarkdownViewer(doc, Modifier.fillMaxSize()) }
    }

    // Confirming clears the conversation and then hides the dialog. Cancel and outside dismiss
    // only hide it.
    if (showClearConfirm) {
        AppConfirmationDialog(
            title = { ClearConversationTitle() },
            text = { ClearConversationText() },
            confirmButton = {
                ConfirmationButton(
                    onClick = {
                        vm.clearConversation()
                        showClearConfirm = false
                    },
                ) { ClearConfirmLabel() }
            },
            dismissButton = { ConfirmationButton(onClick = { showClearConfirm = false }) { CancelLabel() } },
            onDismissRequest = { showClearConfirm = false },
            kind = ConfirmationKind.Delete,
        )
    }

    if (showNewTopic) {
        // 每次打开对话框时名称重新为空
        var newTopicName by remember { mutableStateOf("") }
        // The name is passed exactly as typed, even if empty. Dismissing from outside discards it
        // without creating a topic.
        AlertDialog(
            onDismissRequest = { showNewTopic = false },
            title = { NewTopicTitle() },
            text = {
                OutlinedTextField(
                    value = newTopicName, onValueChange = { newTopicName = it },
                    placeholder = { NewTopicPlaceholder() }, singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.createTopic(newTopicName); showNewTopic = false }, shape = AppCorners.control) { CreateLabel() }
            },
            dismissButton = { TextButton(onClick = { showNewTopic = false }, shape = AppCorners.control) { CancelLabel() } },
        )
    }
}

// 消息列表：无消息时显示空态问候与推荐问答，否则显示消息并在条数变化时滚到最新一条。
@Composable
private fun MessageList(
    messages: List<UiMessage>,
    modifier: Modifier,
    onMessageAction: (String) -> Unit,
    artifacts: List<ArtifactUi>,
    onSuggestion: (String) -> Unit = {},
    onArtifactAction: (String) -> Unit = {},
) {
    val listState = rememberLazyListState()
    // Keyed on the message count, so this runs on first composition and whenever a message is
    // added or removed. Edits to existing messages do not scroll. A new count cancels any scroll
    // still animating.
    LaunchedEffect(messages.size) {
        // The guard is needed because the effect also runs while the list is empty, and lastIndex
        // is -1 then.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
    if (messages.isEmpty()) {
        // 空态页：问候 + 推荐问答。
        // 整段顶部对齐（不垂直居中），标题上方留 36dp；推荐问答每行两张卡横排。
        Column(
            modifier = modifier.fillMaxSize().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(36.dp))
            Text("Hi，朋友", color = MaterialTheme.colorScheme.onBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("整理上架资料、版本说明与社区内容", color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp)
            Spacer(Modifier.height(22.dp))
            Text("试试这些 ✨", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(10.dp))
            // 推荐问答两条一行，每行两张等宽卡
            suggestions.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // In a single-card last row, the 10dp gap after card 0 plus the weight-1
                    // placeholder give that card the same width as cards in full rows.
                    rowItems.forEachIndexed { i, s ->
                        SuggestionChip(s, Modifier.weight(1f)) { onSuggestion(s.prompt) }
                        if (i == 0) Spacer(Modifier.width(10.dp)) // 两卡之间留 10dp 间距
                    }
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f)) // 末行单卡时补占位，保持半宽
                }
            }
        }
    } else {
        // listState is only attached here, so the scroll effect acts only when messages exist.
        LazyColumn(
            state = listState,
            modifier = modifier,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) { messageItems(messages, artifacts, onArtifactAction, onMessageAction) }
    }
}

@Composable
private fun SuggestionChip(
    suggestion: Suggestion,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = AppCorners.card,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        tonalElevation = 1.dp,
        shadowElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the label beside it already names the
            // suggestion, so accessibility services skip the icon.
            Icon(suggestion.icon, null, modifier = Modifier.size(22.dp), tint = suggestion.tint)
            Spacer(Modifier.width(8.dp))
            // Long labels are clipped to one line, which keeps chips of equal height.
            Text(suggestion.label, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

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

@Composable
private fun TopicDrawer(
    topics: List<TopicItem>,
    currentId: String,
    onPick: (String) -> Unit,
    onNew: () -> Unit,
    onDelete: (String) -> Unit,
) {
    ModalDrawerSheet {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("话题", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onNew, shape = AppCorners.control) { NewTopicTitle() }
        }
        LazyColumn {
            items(topics, key = { it.id }) { t ->
                NavigationDrawerItem(
                    label = { Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    selected = t.id == currentId,
                    onClick = { onPick(t.id) },
                    badge = {
                        if (t.id != "default") IconButton(onClick = { onDelete(t.id) }) { Icon(Icons.Default.Delete, contentDescription = "删除话题") }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun ChatTopBar(
    online: Boolean,
    modelName: String,
    scope: CoroutineScope,
    drawerState: DrawerState,
    vm: ChatViewModel,
    artifacts: List<ArtifactUi>,
    onClearConversation: () -> Unit,
) {
    var showArtifacts by remember { mutableStateOf(false) }
    TopAppBar(
        navigationIcon = { IconButton(onClick = { scope.launch { drawerState.open() } }) { MoreMenuIcon() } },
        title = {
            Column {
                Text("小悟", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(if (online) modelName else "离线", fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, maxLines = 1)
            }
        },
        actions = {
            if (artifacts.isNotEmpty()) {
                Box {
                    IconButton(onClick = { showArtifacts = true }) { Icon(Icons.Default.Folder, contentDescription = "产出") }
                    DropdownMenu(expanded = showArtifacts, onDismissRequest = { showArtifacts = false }) {
                        artifacts.takeLast(6).forEach { a ->
                            DropdownMenuItem(text = { Text(a.name, maxLines = 1) }, onClick = {
                                showArtifacts = false
                                if (a.name.endsWith(".md", ignoreCase = true)) vm.openDoc(a.absolutePath) else vm.openPreview(a.absolutePath)
                            })
                        }
                    }
                }
            }
            IconButton(onClick = onClearConversation) { Icon(Icons.Default.DeleteSweep, contentDescription = "清空对话") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

@Composable
private fun ChatBody(
    padding: PaddingValues,
    online: Boolean,
    onRequestLogin: () -> Unit,
    vm: ChatViewModel,
    ready: Boolean,
    messages: List<UiMessage>,
    artifacts: List<ArtifactUi>,
    running: Boolean,
    modelName: String,
    deepMode: Boolean,
    models: List<LlmModelInfo>,
    selectedModel: String?,
    attachments: List<Pair<String, String>>,
) {
    val open: (String) -> Unit = { p -> if (p.endsWith(".md", ignoreCase = true)) vm.openDoc(p) else vm.openPreview(p) }
    Column(Modifier.fillMaxSize().padding(padding)) {
        if (!online) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("未登录，当前为离线回声模式", Modifier.weight(1f), fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
                TextButton(onClick = onRequestLogin, shape = AppCorners.control) { Text("登录") }
            }
        }
        if (!ready) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            MessageList(messages, Modifier.weight(1f), open, artifacts, onSuggestion = { vm.send(it) }, onArtifactAction = open)
        }
        Composer(
            running = running, online = online, modelName = modelName, deepMode = deepMode, models = models,
            selectedModel = selectedModel.orEmpty(), onSelectModel = { vm.setModel(it) }, onSend = { vm.send(it) },
            onStop = { vm.stop() }, onDeepModeChange = { vm.toggleDeepMode(it) }, attachments = attachments,
            onAttach = { bytes, mime -> vm.addAttachment(bytes, mime) }, onRemoveAttachment = { vm.removeAttachment(it) },
        )
    }
}

internal fun LazyListScope.messageItems(
    messages: List<UiMessage>,
    artifacts: List<ArtifactUi>,
    onArtifactAction: (String) -> Unit,
    onMessageAction: (String) -> Unit,
) {
    messageListItems(messages, messages, onMessageAction, onMessageAction)
    if (artifacts.isNotEmpty()) {
        item(key = "artifacts") { with(ArtifactsItemContent(artifacts, onArtifactAction, onArtifactAction)) { Content() } }
    }
}

// Hides the keyboard and clears the draft once the text (or the attachments alone) went out.
private fun doSend(
    attachments: List<Pair<String, String>>,
    onSend: (String) -> Unit,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    inputState: MutableState<String>,
) {
    val text = inputState.value.trim()
    if (text.isEmpty() && attachments.isEmpty()) return
    onSend(text)
    inputState.value = ""
    keyboard?.hide()
    focusManager.clearFocus()
}

private fun isSelectedModel(info: LlmModelInfo, selectedModel: String): Boolean = info.id == selectedModel

@Composable
private fun appSelectedBorderColor(): Color = MaterialTheme.colorScheme.primary

@Composable
private fun appSelectedContainerColor(): Color = MaterialTheme.colorScheme.primaryContainer

@Composable
private fun ClearConversationTitle() = Text("清空对话")

@Composable
private fun ClearConversationText() = Text("确定清空当前话题的全部对话记录吗？")

@Composable
private fun ClearConfirmLabel() = Text("清空")

@Composable
private fun CancelLabel() = Text("取消")

@Composable
private fun NewTopicTitle() = Text("新话题")

@Composable
private fun NewTopicPlaceholder() = Text("话题名称")

@Composable
private fun CreateLabel() = Text("创建")
