package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch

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
        FullScreenRunner("文档", Icons.Default.Description, { vm.closeDoc() }, padded = true) { MarkdownViewer(doc, Modifier.fillMaxSize()) }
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
            onDismiss = { showClearConfirm = false },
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
