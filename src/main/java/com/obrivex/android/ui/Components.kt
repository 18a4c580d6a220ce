package com.obrivex.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.core.InteractionKind
import com.obrivex.android.core.InteractionOption
import com.obrivex.android.core.InteractionRequest
import com.obrivex.android.core.InteractionResolution
import com.obrivex.android.core.JsonValue

@Composable
fun MoreMenuIcon(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurface) {
    // Three left-aligned bars of different lengths
    Canvas(modifier = modifier.size(29.dp)) {
        val left = 4.dp.toPx()
        val strokeWidth = 3.dp.toPx()
        listOf(22.dp.toPx(), 15.dp.toPx(), 8.dp.toPx()).forEachIndexed { index, width ->
            val y = listOf(8.dp.toPx(), 14.5.dp.toPx(), 21.dp.toPx())[index]
            drawLine(color = color, start = Offset(left, y), end = Offset(left + width, y), strokeWidth = strokeWidth, cap = StrokeCap.Square)
        }
    }
}
@Composable fun MessageBubble(msg: UiMessage) {
    val user = msg.role == UiRole.User
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(shape = AppCorners.card, color = if (user) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, contentColor = if (user) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface, tonalElevation = if (user) 0.dp else 1.dp, modifier = Modifier.widthIn(max = 320.dp)) {
            Column(Modifier.padding(if (msg.images.isNotEmpty()) 6.dp else 0.dp)) {
                if (msg.images.isNotEmpty()) FlowRow { MessageImages(msg) }
                if (msg.text.isNotEmpty()) Text(msg.text, Modifier.padding(if (msg.images.isNotEmpty()) 6.dp else 12.dp), fontSize = 15.sp, lineHeight = 21.sp)
            }
        }
    }
}
@Composable fun ThinkingCard(msg: UiMessage) {
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)) {
        Row(Modifier.clip(AppCorners.card).clickable { expanded = !expanded }.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.Default.Psychology, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.secondary); Spacer(Modifier.width(6.dp)); Text("思考过程", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp); Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.secondary)
        }
        AnimatedVisibility(expanded) { Text(msg.text, Modifier.padding(start = 22.dp, top = 0.dp, end = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontFamily = FontFamily.Monospace) }
    }
}
@Composable fun ToolCard(msg: UiMessage) {
    var expanded by remember { mutableStateOf(false) }
    val running = msg.toolStatus == ToolStatus.Running
    Surface(shape = AppCorners.card, color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        Column(Modifier.clickable { expanded = !expanded }.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (running) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Build, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp)); Text(msg.toolName ?: "工具", fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace); Spacer(Modifier.weight(1f)); Text(if (running) "运行中" else "完成", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
            }
            AnimatedVisibility(expanded) { ToolCardContent(msg) }
        }
    }
}
@Composable fun TodoCard(msg: UiMessage) {
    Surface(shape = AppCorners.card, color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        Column(Modifier.padding(10.dp)) {
            Text("待办清单", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium); Spacer(Modifier.height(4.dp))
            msg.todos.forEach { t ->
                Row(Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    val (icon, color) = when (t.status) { "completed" -> Pair(Icons.Default.CheckCircle, Color(0xFF3FB76B)); "in_progress" -> Pair(Icons.Default.PlayCircle, MaterialTheme.colorScheme.primary); else -> Pair(Icons.Default.RadioButtonUnchecked, MaterialTheme.colorScheme.secondary) }
                    Icon(icon, null, Modifier.size(15.dp), tint = color); Spacer(Modifier.width(6.dp)); Text(t.content, fontSize = 13.sp)
                }
            }
        }
    }
}
@Composable fun EstimateCard(msg: UiMessage) { Surface(shape = AppCorners.card, color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(Icons.Default.Schedule, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp)); Text(msg.text, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) } } }
@Composable fun ErrorCard(msg: UiMessage) { Surface(shape = AppCorners.card, color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) { Text(msg.text, Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp) } }
@Composable fun InteractionDialog(request: InteractionRequest, onResolve: (InteractionResolution) -> Unit) {
    var comment by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = {}, title = { Text(request.title) }, text = {
        Column {
            Text(request.prompt, fontSize = 14.sp)
            if (request.kind == InteractionKind.ask && request.options.isEmpty()) {
                Spacer(Modifier.height(8.dp)); OutlinedTextField(comment, { comment = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("输入回复") }, maxLines = 4)
            }
        }
    }, confirmButton = {
        Column(horizontalAlignment = Alignment.End) {
            if (request.options.isNotEmpty()) {
                request.options.forEach { option ->
                    val selected = option.id
                    TextButton(
                        onClick = {
                            onResolve(InteractionResolution(selected != "reject", selected, option.label, null, interactionDialogPayload(request, selected, option.label, null)))
                        },
                        shape = AppCorners.control
                    ) {
                        InteractionOptionLabel(option)
                    }
                }
            } else {
                TextButton(onClick = {
                    val text = comment
                    onResolve(InteractionResolution(true, null, text, text, interactionDialogPayload(request, null, null, text)))
                }, shape = AppCorners.control) { Text("提交") }
            }
        }
    }
    )
}

// Builds {"answers": {<first question id or "q1">: {choice_id, label, text}}}, skipping blank fields
private fun interactionDialogPayload(request: InteractionRequest, choiceId: String?, label: String?, text: String?): Map<String, JsonValue> {
    val firstQuestionId = request.meta["questions"]?.arrayValue
        ?.firstOrNull()?.objectValue
        ?.get("id")?.stringValue
        ?: "q1"
    val answer = buildMap<String, JsonValue> {
        if (!choiceId.isNullOrBlank()) put("choice_id", JsonValue.str(choiceId))
        if (!label.isNullOrBlank()) put("label", JsonValue.str(label))
        if (!text.isNullOrBlank()) put("text", JsonValue.str(text))
    }
    return mapOf("answers" to JsonValue.obj(mapOf(firstQuestionId to JsonValue.obj(answer))))
}
@Composable
private fun InteractionOptionLabel(option: InteractionOption) {
    Column(horizontalAlignment = Alignment.End) {
        Text(option.label.ifEmpty { option.id })
        option.description?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary) }
    }
}

@Composable
private fun MessageImages(msg: UiMessage) {
    msg.images.forEach { path ->
        AsyncImage(model = java.io.File(path), contentDescription = null, modifier = Modifier.padding(2.dp).size(96.dp).clip(AppCorners.card), contentScale = ContentScale.Crop)
    }
}

@Composable
fun PreviewWebView(absolutePath: String, modifier: Modifier = Modifier) {
    AppWebView(modifier = modifier, url = java.io.File(absolutePath).toURI().toString())
}
@Composable fun FullScreenRunner(title: String, icon: ImageVector, onClose: () -> Unit, orientation: String? = "portrait", asDialog: Boolean = false, onDismiss: () -> Unit = onClose, content: @Composable () -> Unit) {
    if (!asDialog) {
        orientation?.let { ApplyRuntimeOrientationWhileVisible(it) }
        DetailMediaFullscreenDialog(onDismiss) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                content()
                FloatingFullscreenExitButton(onClose)
            }
        }
        return
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        orientation?.let { ApplyRuntimeOrientationWhileVisible(it) }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            FullScreenRunnerContent(icon = icon, title = title, onClose = onClose, content = content)
        }
    }
}

@Composable
private fun FullScreenRunnerContent(
    icon: ImageVector,
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Medium)
            TextButton(onClose) { Text("关闭") }
        }
        Box(Modifier.weight(1f)) { content() }
    }
}
