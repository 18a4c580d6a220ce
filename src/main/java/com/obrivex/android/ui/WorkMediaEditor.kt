/*
 * Edits the media section of a work, held as a JSON string. The string is parsed and validated,
 * then the icon, cover and ordered item list are shown with previews. Every edit serializes a
 * modified copy back through change. Stored references are turned into preview addresses through
 * the view model, and picked files are uploaded in a coroutine by a helper that applies the
 * result. The picking and uploading flags are reported through pending, which is reset when the
 * editor leaves composition, and the add buttons apply per-type limits counted from the current
 * items.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.core.JsonValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Insertion-ordered map of the accepted item types to their labels; checkedWorkMediaContent
 * rejects any item whose type is not a key here.
 */
private val mediaLabels = linkedMapOf(
    "SCREENSHOT" to "实机截图",
    "IMAGE" to "宣传图片",
    "VIDEO" to "宣传视频",
    "LANDSCAPE_VIDEO" to "横版宣传视频",
    "PORTRAIT_VIDEO" to "竖版宣传视频",
    "DETAIL_VIDEO" to "详情视频",
    "LANDSCAPE_COVER" to "横版主图",
    "PORTRAIT_COVER" to "竖版主图",
)

@Composable
fun WorkMediaEditor(vm: AppViewModel, value: String, enabled: Boolean, change: (String) -> Unit, pending: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Parsing reruns only when value changes, and runCatching turns a failed parse or check into
    // null, so the editor shows the reload hint instead of throwing.
    val content = remember(value) { runCatching { checkedWorkMediaContent(value) }.getOrNull() }
    if (content == null || content["items"]?.arrayValue == null) { PortalHint("素材资料无法读取，请返回重新加载。"); return }
    val items = rows(content["items"])
    // Preview addresses keyed by stored reference; each successful fetch is merged in, so
    // addresses from earlier fetches stay available.
    val previews = remember { mutableStateOf(emptyMap<String, String>()) }
    val failure = remember { mutableStateOf("") }
    val addFailure = remember { mutableStateOf("") }
    val previewFailure = remember { mutableStateOf("") }
    // Bumping this counter restarts the preview effect even when the references are unchanged.
    val reloadPreviews = remember { mutableIntStateOf(0) }
    // Together with pendingIndex, this records the target of the next picked file: a top-level key
    // with no index, or an item type or "poster" with the item position.
    val pendingKey = remember { mutableStateOf("icon") }
    val pendingIndex = remember { mutableStateOf<Int?>(null) }
    val picking = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // Reports busy whenever either flag changes; for example, picking false and uploading true
    // still reports true.
    LaunchedEffect(picking.value, uploading.value) { pending(picking.value || uploading.value) }
    // Without this, leaving composition mid-upload would leave the caller still marked as pending.
    DisposableEffect(Unit) { onDispose { pending(false) } }
    // Only stored references need their preview addresses resolved by the server.
    val visibleRefs = buildList {
        add(text(content, "icon"))
        add(text(content, "cover"))
        items.forEach { add(text(it, "assetReference")); add(text(it, "posterReference")) }
    }.filter { it.startsWith("quarantine/") || it.startsWith("approved/") }.distinct()
    // Keyed on the reference list's contents and order, so adding, removing or reordering
    // references fetches again.
    LaunchedEffect(visibleRefs, reloadPreviews.intValue) {
        if (visibleRefs.isEmpty()) return@LaunchedEffect
        try {
            val resolved = vm.communityRequest(true) { it.fetchWorkMediaPreviewUrls(visibleRefs) }
            previews.value = previews.value + resolved; previewFailure.value = ""
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            previewFailure.value = "部分素材预览暂不可用，已有素材仍会保留。"
        }
    }
    fun choose(key: String, itemIndex: Int? = null) { pendingKey.value = key; pendingIndex.value = itemIndex }
    // While an upload is running, a newly picked file is deleted and dropped.
    val picker = rememberCommunityMediaPicker({ selected ->
        if (uploading.value) { deleteCommunityMediaFile(selected.path); return@rememberCommunityMediaPicker }
        uploading.value = true; pending(true); addFailure.value = ""
        // The key and index are read before launching, so a later choose call cannot retarget this
        // upload.
        val selectedKey = pendingKey.value; val index = pendingIndex.value
        scope.launch {
            // Uploads through the work media purpose of the picked slot, then applies the result
            // (a "替换" replaces the item at the index); progress and the outcome show in failure.
            uploadAndApplyPickedMedia(selectedKey, vm, change, content, items, index, selected, pending, failure, addFailure, uploading)
        }
    }, { failureText -> addFailure.value = failureText; picking.value = false }, { picking.value = it }, 300L)
    PortalHint("视频模式：图标 + 1 张主图 + 1 个宣传视频，选填预览图最多 8 张。图文模式：图标 + 1 张主图 + 4 张实机截图，选填预览图最多 4 张。两者详情视频最多 2 个；视频最大 300 MB。替换素材后保存即可，无需重新上传作品包。")
    if (previewFailure.value.isNotBlank()) {
        CreatorIssueGuide(
            "素材预览暂不可用", previewFailure.value,
            listOf(CreatorIssueChoice("重新读取预览", "保留已有素材，仅刷新预览地址。", CreatorIssueAction("重新读取预览", !uploading.value && !picking.value) { reloadPreviews.intValue += 1 })),
        )
    }
    if (addFailure.value.isNotBlank()) {
        CreatorIssueGuide(
            "素材尚未添加", addFailure.value,
            listOf(CreatorIssueChoice("重新选择素材", "检查格式与大小后，重新选择文件。", CreatorIssueAction("重新选择", enabled && !uploading.value && !picking.value) {
                // A remembered item position may no longer exist after the list changed.
                val retryIndex = pendingIndex.value?.takeIf { it >= 0 && it < items.size }
                // Reopens the video picker for any key containing VIDEO and the image picker
                // otherwise, with the same target slot.
                choose(pendingKey.value, retryIndex); if (pendingKey.value.contains("VIDEO")) picker.video() else picker.images(true)
            }, "失败不会替换已有素材。新增成功后仍需提交修改；继续填写素材说明不会清除这条失败提示。")),
        )
    }
    // Icon and cover are top-level fields, so they are chosen with no item index.
    listOf("icon" to "作品图标", "cover" to "作品封面").forEach { (key, label) ->
        Text(label, style = MaterialTheme.typography.titleSmall); val reference = text(content, key); val stableUrl = previewUrl(previews.value, reference)
        if (stableUrl.isNotBlank()) AsyncImage(model = stableUrl, contentDescription = label, modifier = Modifier.fillMaxWidth().height(150.dp), contentScale = ContentScale.Fit)
        OutlinedButton(onClick = { choose(key); picker.images(true) }, enabled = enabled) { Text("替换$label") }
    }
    items.forEachIndexed { index, item ->
        key(index, text(item, "assetReference")) {
            val type = text(item, "type"); val label = mediaLabels[type] ?: "素材"; HorizontalDivider(); Text("${index + 1}. $label", style = MaterialTheme.typography.titleSmall)
            val assetReference = text(item, "assetReference"); val assetUrl = previewUrl(previews.value, assetReference)
            if (assetUrl.isNotBlank()) if (type.contains("VIDEO")) CommunityInlineVideo(assetUrl) else AsyncImage(model = assetUrl, contentDescription = label, modifier = Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Fit)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { choose(type, index); if (type.contains("VIDEO")) picker.video() else picker.images(true) }, enabled = enabled) { Text("替换") }
                // Only video items offer a poster pick, targeted by the "poster" key plus this
                // item's index.
                if (type.contains("VIDEO")) OutlinedButton(onClick = { choose("poster", index); picker.images(true) }, enabled = enabled) { Text("选定预览图") }
            }
            // An edit that would exceed 160 characters is dropped whole, not truncated. For
            // example, a paste that takes a 158-character caption to 165 leaves it unchanged.
            // Accepted text goes into a copy of the list and is serialized through change.
            OutlinedTextField(
                value = text(item, "caption"), onValueChange = { next ->
                    if (next.length <= 160) updateItems(change, content, items.mapIndexed { current, core -> if (current == index) withMediaField(core, "caption", JsonValue.str(next)) else core })
                }, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text("素材说明") },
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Swaps with the previous item; the button is disabled at index 0, so index - 1 is
                // never negative.
                TextButton(onClick = {
                    val changed = items.toMutableList().also { it[index] = items[index - 1]; it[index - 1] = item }
                    updateItems(change, content, changed)
                }, enabled = enabled && index > 0) { Text("上移") }
                // Swaps with the next item; it is disabled on the last row, so index + 1 always
                // exists.
                TextButton(onClick = {
                    val changed = items.toMutableList().also { it[index] = items[index + 1]; it[index + 1] = item }
                    updateItems(change, content, changed)
                }, enabled = enabled && index < items.lastIndex) { Text("下移") }
                // Removes only the item at this position; any preview address already fetched for
                // it stays in the map.
                TextButton(onClick = { updateItems(change, content, items.filterIndexed { current, _ -> current != index }) }, enabled = enabled) { Text("删除") }
            }
        }
    }
    listOf("SCREENSHOT", "IMAGE", "LANDSCAPE_COVER", "PORTRAIT_COVER", "VIDEO", "DETAIL_VIDEO").forEach { command ->
        val videoCount = items.count { text(it, "type") == command }
        // For example, 8 screenshots and 1 landscape cover give imageCount 9, so every image
        // button is disabled.
        val imageCount = items.count { !text(it, "type").contains("VIDEO") }
        // Detail videos are capped at two, one promo video overall, images at nine with one of each cover kind.
        val allowed = enabled && when {
            command == "DETAIL_VIDEO" -> videoCount < 2
            // Any video type other than detail video blocks this, so a single existing
            // LANDSCAPE_VIDEO disables it.
            command == "VIDEO" -> items.none { text(it, "type").contains("VIDEO") && text(it, "type") != "DETAIL_VIDEO" }
            else -> imageCount < 9 && (!command.contains("COVER") || items.none { text(it, "type") == command })
        }
        OutlinedButton(onClick = { choose(command); if (command.contains("VIDEO")) picker.video() else picker.images(true) }, enabled = allowed) { Text("添加${mediaLabels[command]}") }
    }
    // Progress or outcome text written by the upload helper appears at the bottom.
    failure.value.takeIf { it.isNotBlank() }?.let { PortalHint(it) }
}
/**
 * Replaces the whole items array and hands the serialized document to change; the new value is
 * then parsed again by the editor.
 */
internal fun updateItems(change: (String) -> Unit, content: JsonValue, items: List<JsonValue>) = change(withMediaField(content, "items", JsonValue.arr(items)).serialized())
/**
 * Returns a new object with the key added or overwritten; if content is not an object, it starts
 * from an empty map.
 */
internal fun withMediaField(content: JsonValue, key: String, value: JsonValue): JsonValue = JsonValue.obj((content.objectValue ?: emptyMap()) + (key to value))
/**
 * Each failed check throws IllegalStateException with the same message. Icon, cover and preview
 * must be strings or JSON null, and items must be an array. Every item needs a known type, a
 * non-blank asset reference, and a poster reference and caption that are strings or null.
 */
fun checkedWorkMediaContent(value: String): JsonValue {
    val content = JsonValue.parse(value)
    check(listOf("icon", "cover", "preview").all { optionalText(content[it]) }) { "素材资料回执不完整" }
    check(content["items"] is JsonValue.Arr) { "素材资料回执不完整" }
    rows(content["items"]).forEach { item -> check(mediaLabels.containsKey(text(item, "type")) && text(item, "assetReference").isNotBlank() && optionalText(item["posterReference"]) && optionalText(item["caption"])) { "素材资料回执不完整" } }
    return content
}
/**
 * A string or JSON null passes; any other value type fails.
 */
private fun optionalText(value: JsonValue?) = value is JsonValue.Str || value is JsonValue.Null

// Resolved addresses win; otherwise only absolute https links and site-relative API paths are shown.
private fun previewUrl(previews: Map<String, String>, reference: String) =
    previews[reference] ?: reference.takeIf { it.startsWith("https://") || it.startsWith("/api/") }?.let {
        // For example, "/api/m.png" gets the fixed host prepended, an https link is kept as it is,
        // and an unresolved "quarantine/a" yields an empty string, so nothing is rendered.
        if (it.startsWith("/")) "https://www.studio.example$it" else it
    }.orEmpty()
