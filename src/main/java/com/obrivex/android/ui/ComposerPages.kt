/*
 * Builds the post composer's Compose screens: the publish-settings card, draft list rows, a
 * community destination row and the result page shown after a submission. The settings card does
 * not change the draft itself. Every edit is reported as a draft.copy(...) passed to onChange, and
 * tag text, cloud saving and picking a destination go back to the caller through tagInput, addTag,
 * saveCloud and onWork. Only open/closed flags for menus, the tag field and the advanced section
 * are kept locally with remember. ComposerDestination is shared by the settings card and the
 * result list, and ComposerChoiceDropdown backs both the visibility and type pickers.
 * composerResultCopy turns a moderation status into the heading and message the result page shows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPostType
import androidx.compose.foundation.lazy.LazyListScope
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.platform.formatDateTime

/**
 * Returns a (heading, body) pair for the result page, and PENDING and MANUAL_REVIEW share one
 * pair. The when has no else branch, so as an expression it compiles only while every status is
 * covered, and a new status needs its own entry here.
 */
fun composerResultCopy(status: CommunityModerationStatus): Pair<String, String> = when (status) {
    CommunityModerationStatus.PUBLISHED -> "已发布" to "内容已通过审核，并在社区公开展示。"
    CommunityModerationStatus.PENDING, CommunityModerationStatus.MANUAL_REVIEW ->
        "已提交，等待审核" to "审核通过后将在社区展示，请稍后查看结果。"
    CommunityModerationStatus.APPROVED -> "审核已通过" to "内容正在等待发布，公开状态以社区为准。"
    // REJECTED is also the only status for which composerResultListContent offers editing again,
    // which fits this message saying the content was kept.
    CommunityModerationStatus.REJECTED -> "内容未通过审核" to "请根据审核提示修改后重新提交，内容已保留。"
    CommunityModerationStatus.DRAFT -> "已保存到云端" to "草稿尚未公开，可在其他设备继续编辑。"
    CommunityModerationStatus.WITHDRAWN -> "内容已撤回" to "这篇内容已不再公开展示。"
    CommunityModerationStatus.ARCHIVED -> "内容已归档" to "归档内容不会公开展示。"
    CommunityModerationStatus.DELETED -> "内容已删除" to "这篇内容已不再公开展示。"
    CommunityModerationStatus.NOT_SUBMITTED -> "尚未提交" to "内容仍保留在编辑器中。"
    CommunityModerationStatus.UNKNOWN -> "结果尚未确认" to "请先查看我的帖子确认状态，避免重复提交。"
}

// 只保留日期时间的前 16 个字符（到分钟）。
fun composerSavedTime(time: Long): String = formatDateTime(time).take(16)

/**
 * A row with a community icon, a one-line name and an optional detail line. When onClick is null
 * the row is not clickable and shows no chevron. ComposerSettings passes no onClick and adds its
 * own clickable through modifier, so its destination rows never show the chevron.
 */
@Composable
fun ComposerDestination(
    name: String,
    icon: String,
    detail: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // clickable comes before padding in the chain, so the 10dp vertical padding is part of the tap
    // area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A blank icon URL falls back to the Forum vector, so a null community, which callers pass
        // as "", still gets an icon.
        if (icon.isNotBlank()) {
            AsyncImage(
                model = icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(AppCorners.control),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(
                imageVector = Icons.Default.Forum,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        // weight(1f) gives the text column whatever width the icon and chevron leave, so a long
        // name is ellipsized on one line instead of pushing the chevron out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A blank detail drops the second line entirely, for example when no community is
            // chosen, or on the result page when the draft has no excerpt.
            if (detail.isNotBlank()) {
                Text(
                    text = detail,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The chevron follows onClick exactly, so it only appears on rows that handle taps
        // themselves.
        if (onClick != null) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "修改发布设置",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// 草稿列表项：正文首图、标题、摘要和最后编辑信息。
@Composable
fun ComposerDraftRow(
    title: String,
    html: String,
    time: String,
    state: String,
    onOpen: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // The menu flag is local to this row, so it survives recomposition but resets whenever the row
    // leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
    // The parse is remembered per html value, so the document is rebuilt only when the body
    // changes, and both the cover and the excerpt below read this one parse.
    val document = remember(html) { readCommunityDocument(html) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only the first body image is used. A body without images shows no thumbnail, and the
        // text column then takes the full width.
        documentImages(document).firstOrNull()?.let { cover ->
            AsyncImage(
                model = cover,
                contentDescription = "草稿正文图片",
                modifier = Modifier.size(72.dp).clip(AppCorners.control),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                title.ifBlank { "未命名草稿" },
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The excerpt is trimmed first, so a body whose text is only whitespace shows no
            // excerpt line.
            val excerpt = documentText(document).trim()
            if (excerpt.isNotBlank()) {
                Text(
                    excerpt,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Joins the non-blank parts with a middle dot. Time "10:30" and state "cloud" give
            // "10:30 · cloud", a blank time gives just "cloud", and if both are blank the Text is
            // empty but still takes one line of height.
            Text(
                listOf(time, state).filter { it.isNotBlank() }.joinToString(" · "),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The overflow menu exists only when a delete callback is given. Choosing delete closes
        // the menu first and then calls onDelete.
        if (onDelete != null) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = { menuOpen.value = true },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = "草稿操作")
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("删除草稿") },
                        onClick = {
                            menuOpen.value = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
    // The divider is drawn after the row on every call, so the last row in a list also gets a
    // trailing divider.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
}

/**
 * Renders the settings card and, unless the destination is locked, a cloud-save row below it. All
 * draft changes go out through onChange as copies. Tag text lives in the caller's tagInput and is
 * committed only through addTag. onTextFocus runs whenever either text field gains focus.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ComposerSettings(
    draft: MobilePostDraft,
    work: WorkCommunity?,
    types: List<CommunityPostType>,
    enabled: Boolean,
    onWork: () -> Unit,
    onChange: (MobilePostDraft) -> Unit,
    saveCloud: () -> Unit,
    cloudEnabled: Boolean,
    tagInput: String,
    onTagInput: (String) -> Unit,
    addTag: () -> Unit,
    onTextFocus: () -> Unit = {}
) {
    // Controls the excerpt and cover section, which starts closed every time this composable
    // enters composition.
    val advancedOpen = remember { mutableStateOf(false) }
    // Starts open if the caller already holds unfinished tag text. The initializer runs only once,
    // so later changes to tagInput do not reopen the field on their own.
    var tagAdding by remember { mutableStateOf(tagInput.isNotBlank()) }

    // With a 0dp minimum interactive size, Material no longer pads small controls such as the 24dp
    // tag delete buttons up to its default touch size, so they lay out at the sizes given here.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
    Column(modifier = Modifier.fillMaxWidth()) {
    // The card is clipped to 14dp corners and padded only horizontally, so each section sets its
    // own vertical spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 0.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Below 420dp of available width, the destination and pickers stack in a column. At
            // 420dp or more they share one row weighted 1.15:1:1, so a 400dp card stacks and a
            // 600dp card uses the row.
            if (maxWidth < 420.dp) {
                Column {
                    // The tap comes from this modifier and not from onClick, so no chevron is
                    // shown, and enabled=false makes the row inert.
                    ComposerDestination("发布到", work?.iconUrl ?: "", work?.name ?: "", modifier = Modifier.clickable(enabled = enabled, onClick = onWork))
                    // Picking an option passes its first pair element, the stored value, to
                    // onChange. The shown valueLabel is chosen by comparing draft.visibility with
                    // "unlisted", and any other value displays "公开".
                    ComposerChoiceDropdown(
                        label = "可见范围",
                        valueLabel = if (draft.visibility == "unlisted") "公开（无需积分）" else "公开",
                        options = listOf("public" to "公开（无需积分）", "unlisted" to "公开"),
                        selected = draft.visibility,
                        enabled = enabled,
                        onSelect = { onChange(draft.copy(visibility = it)) }
                    )
                    // The type picker is omitted entirely when the caller offers no types.
                    if (types.isNotEmpty()) {
                        // Falls back to the prompt text when the draft's postType is none of
                        // the offered types.
                        ComposerChoiceDropdown(
                            label = "类型",
                            valueLabel = types.firstOrNull { it == draft.postType }?.label
                                ?: "这篇文章是...",
                            options = types.map { it.name to it.label },
                            selected = draft.postType.name,
                            enabled = enabled,
                            onSelect = { onChange(draft.copy(postType = CommunityPostType.fromWire(it))) }
                        )
                    }
                }
            } else {
            // The wide layout shows the same three controls side by side, with the weights applied
            // through each control's modifier.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ComposerDestination(
                    name = "发布到",
                    icon = work?.iconUrl ?: "",
                    detail = work?.name ?: "",
                    modifier = Modifier.weight(1.15f).clickable(enabled = enabled, onClick = onWork)
                )
                ComposerChoiceDropdown(
                    label = "可见范围",
                    valueLabel = if (draft.visibility == "unlisted") "公开（无需积分）" else "公开",
                    options = listOf("public" to "公开（无需积分）", "unlisted" to "公开"),
                    selected = draft.visibility,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onSelect = { onChange(draft.copy(visibility = it)) }
                )
                if (types.isNotEmpty()) {
                    // Options are keyed by each type's name, and the picked name is turned back
                    // into a type through CommunityPostType.fromWire before copying the draft.
                    ComposerChoiceDropdown(
                        label = "类型",
                        valueLabel = types.firstOrNull { it == draft.postType }?.label ?: "这篇文章是...",
                        options = types.map { it.name to it.label },
                        selected = draft.postType.name,
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                        onSelect = { onChange(draft.copy(postType = CommunityPostType.fromWire(it))) }
                    )
                }
            }
            }
        }

        androidx.compose.material3.HorizontalDivider(color = androidx.compose.ui.graphics.Color(0xFFEEEFF2))

        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            // 话题计数与已添加的话题
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The count and the limit of 5 are read from parsedTags, not from the raw tags
                // string. The fixed 100dp width keeps the chips starting at the same x whatever
                // the count.
                Text(
                    text = "话题 ${draft.parsedTags.size}/5",
                    modifier = Modifier.width(100.dp),
                    fontSize = 16.sp,
                )
                // FlowRow wraps the chips onto more lines when they do not fit beside the counter.
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    draft.parsedTags.forEach { tag ->
                        Surface(
                            shape = AppCorners.control,
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Row(
                                modifier = Modifier.padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("#$tag", fontSize = 12.sp)
                                // Removal edits the raw tags string. It removes the first
                                // occurrence of the tag text, collapses a doubled separator, and
                                // trims commas and whitespace at the ends. For example, "a, b, c"
                                // minus b becomes "a, , c" and then "a, c".
                                IconButton(
                                    onClick = { onChange(draft.copy(tags = draft.tags.replaceFirst(tag, "").replace(", ,", ",").trim(',').trim())) },
                                    modifier = Modifier.size(24.dp),
                                    enabled = enabled
                                ) {
                                    Icon(Icons.Default.Close, contentDescription = "删除", modifier = Modifier.size(14.dp))
                                }
                            }
                        }
                    }
                    // The add chip appears only below 5 tags. It is disabled while the field is
                    // already open, so its only job is to open the field.
                    if (draft.parsedTags.size < 5) {
                        Surface(
                            shape = AppCorners.control,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            onClick = { tagAdding = true },
                            enabled = enabled && !tagAdding
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Add, contentDescription = "添加话题", modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                }
            }
            if (tagAdding) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The field is disabled once 5 parsed tags exist. Keyboard Done and the check
                    // button both call addTag.
                    OutlinedTextField(
                        value = tagInput,
                        onValueChange = onTagInput,
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { focus -> if (focus.isFocused) onTextFocus() },
                        enabled = enabled && draft.parsedTags.size < 5,
                        placeholder = { Text("最多 5 个话题，每个不超过 40 字") },
                        shape = AppCorners.control,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { addTag() })
                    )
                    // The check button is disabled for blank input, but keyboard Done calls addTag
                    // without that check, so addTag can be called with blank text.
                    IconButton(onClick = addTag, enabled = enabled && tagInput.isNotBlank()) {
                        Icon(Icons.Default.Check, contentDescription = "确定添加话题")
                    }
                }
            }
            // Reruns whenever the input or the parsed tags change. It closes the field only when
            // the input is empty and 5 tags exist, so below the limit the field stays open after
            // each add, ready for the next tag.
            LaunchedEffect(tagInput, draft.parsedTags) {
                if (tagInput.isBlank() && draft.parsedTags.size >= 5) tagAdding = false
            }
            // The limit hint is shown only while the field is open, under the whole tag section.
            if (tagAdding) {
                Text(
                    "最多 5 个话题，每个不超过 40 字",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }

        androidx.compose.material3.HorizontalDivider(color = androidx.compose.ui.graphics.Color(0xFFEEEFF2))
        Column {
            // Toggles the advanced section. Only the label wording changes between the open and
            // closed states, and the ExpandMore icon stays as it is.
            TextButton(
                onClick = { advancedOpen.value = !advancedOpen.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp),
                shape = AppCorners.control,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    (if (advancedOpen.value) "收起最近回复提示" else "最近回复提示："),
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Start,
                )
                Icon(Icons.Default.ExpandMore, contentDescription = null)
            }
            if (advancedOpen.value) {
                // Any edit that would exceed 420 characters is dropped, not truncated. With 400
                // characters in the field, pasting 30 would give 430, so onChange is not called
                // and the field keeps its 400. Length counts UTF-16 chars.
                OutlinedTextField(
                    value = draft.excerpt,
                    onValueChange = { if (it.length <= 420) onChange(draft.copy(excerpt = it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused ->
                            if (focused.isFocused) onTextFocus()
                        },
                    enabled = enabled,
                    label = { Text("摘要") },
                    placeholder = { Text("自动抓取正文，你也可以自行填写。最多 420 字") },
                    supportingText = { Text("${draft.excerpt.length} / 420") }
                )
                Text("从正文图片中选择封面", fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
                // Cover candidates come from the current body with duplicates removed. This parse
                // is not remembered, so it runs again on every recomposition while the section is
                // open.
                val images = documentImages(readCommunityDocument(draft.html())).distinct()
                // With no body images, the hint shows and the LazyRow below is empty.
                if (images.isEmpty()) {
                    Text(
                        "添加正文图片后可选择封面",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each candidate is a 64dp tile, and tapping it writes that URL into coverUrl.
                    items(images) { cover ->
                        Surface(
                            modifier = Modifier
                                .size(64.dp)
                                .clickable(enabled = enabled) {
                                    // The tapped image becomes the cover; any earlier choice
                                    // is replaced.
                                    onChange(draft.copy(coverUrl = cover))
                                },
                            shape = AppCorners.control,
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Box {
                                AsyncImage(model = cover, contentDescription = "封面图", modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
                                // The check mark uses a substring test, so it shows on every
                                // listed image whose URL contains coverUrl. A blank coverUrl
                                // marks none.
                                if (draft.coverUrl.isNotBlank() && cover.contains(draft.coverUrl)) {
                                    Surface(
                                        shape = AppCorners.control,
                                        color = MaterialTheme.colorScheme.primary,
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(4.dp)
                                    ) {
                                        Icon(Icons.Default.Check, contentDescription = "已选中", tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

        // The cloud-save row is hidden when the destination is locked. Its button depends only on
        // cloudEnabled, not on enabled.
        if (!draft.lockedDestination) {
            Column(modifier = Modifier.padding(top = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.CloudUpload,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "保存后可跨设备继续编辑",
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    TextButton(onClick = saveCloud, enabled = cloudEnabled, shape = AppCorners.control) {
                        Text("保存到云端")
                    }
                }
            }
        }
}
}
}

// 选择控件：标签与当前值同排，值过长时截断；禁用时关闭菜单。
@Composable
private fun ComposerChoiceDropdown(
    label: String,
    valueLabel: String,
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit
) {
    // The open flag is local to each dropdown. The effect closes the menu when enabled turns
    // false. The menu's expanded value is also ANDed with enabled, so the menu already hides in
    // the frame where enabled changes, before the effect runs.
    val menuOpen = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(enabled) {
        if (!enabled) menuOpen.value = false
    }
    val menuShape = RoundedCornerShape(14.dp)
    // The Box anchors the DropdownMenu to the button's top-start corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = {
                menuOpen.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.textButtonColors(
                containerColor = Color.Transparent,
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) {
            Text(
                label,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the value take the width left between the label and the icon, so
            // long values are ellipsized and the icon stays visible.
            Text(
                text = valueLabel,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        // The menu has a fixed 168dp width whatever the button's width, so long option labels wrap
        // or clip inside it.
        DropdownMenu(
            expanded = menuOpen.value && enabled,
            onDismissRequest = { menuOpen.value = false },
            modifier = Modifier.width(168.dp),
            shape = menuShape,
            containerColor = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp
        ) {
            // Each option is compared with selected by its value. The matching item is drawn bold,
            // on a surfaceVariant background and with a check icon. If selected matches no value,
            // no item is highlighted.
            options.forEach { (value, optionLabel) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel,
                            fontSize = 14.sp,
                            fontWeight = if (value == selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        menuOpen.value = false
                        onSelect(value)
                    },
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (value == selected) {
                                MaterialTheme.colorScheme.surfaceVariant
                            } else {
                                Color.Transparent
                            }
                        ),
                    trailingIcon = {
                        if (value == selected) {
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                    }
                )
            }
        }
    }
}

/**
 * The result page after a submission. The copy is worked out from receipt.status on each
 * composition. The list content comes from ComposerResultListLambda, built from the receipt, copy,
 * draft, community and the three callbacks.
 */
@Composable
internal fun ComposerResult(
    receipt: CommunitySubmission,
    draft: MobilePostDraft,
    community: WorkCommunity?,
    onPosts: () -> Unit,
    onClose: () -> Unit,
    onEdit: () -> Unit
) {
    val copy = composerResultCopy(receipt.status)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // ComposerResultListLambda returns something that is called with this LazyListScope, and
        // that call adds the page's items to this column.
        ComposerResultListLambda(receipt, copy, draft, community, onPosts, onEdit, onClose)(this)
    }
}

/** The result page's list: the status icon, its message, the destination, and the actions (my posts, edit again after a rejection, done). */
internal fun composerResultListContent(
    submission: CommunitySubmission,
    message: Pair<String, String>,
    draft: MobilePostDraft,
    community: WorkCommunity?,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onDismiss: () -> Unit,
    scope: LazyListScope,
) {
    scope.item {
        // The icon is always CheckCircle, and only its tint changes: the error color for REJECTED
        // and primary for every other status, UNKNOWN included.
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = if (submission.status == CommunityModerationStatus.REJECTED) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
    }
    scope.item {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The first element of the pair is the heading and the second is the centred
            // explanation, both from composerResultCopy.
            Text(message.first, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                message.second,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
    scope.item {
        // With no onClick this row is display-only and has no chevron. A null community gives a
        // blank name and the Forum icon, and a blank excerpt removes the detail line.
        ComposerDestination(
            name = community?.name ?: "",
            icon = community?.iconUrl ?: "",
            detail = draft.excerpt
        )
    }
    scope.item {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The primary action is shown for every status.
            Button(onClick = onPrimaryAction) {
                Text("查看我的帖子")
            }
            // The secondary action appears only for REJECTED. For other statuses onSecondaryAction
            // is never reachable from this list.
            if (submission.status == CommunityModerationStatus.REJECTED) {
                TextButton(onClick = onSecondaryAction) {
                    Text("继续编辑")
                }
            }
            // The dismiss action is always shown and simply calls onDismiss.
            TextButton(onClick = onDismiss) {
                Text("完成")
            }
        }
    }
}
