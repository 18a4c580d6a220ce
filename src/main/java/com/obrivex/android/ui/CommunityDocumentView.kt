/*
 * Turns a parsed community document into native Compose UI, with rich text, images, lists, tables
 * and spoilers. Entry points either parse a content string or take a node list, collect its image
 * sources for a preview dialog, and hand each top-level node to NativeDocumentNode. That function
 * switches on the tag and recurses through DocumentChildren, which groups runs of inline nodes
 * into one DocumentInline text block. Two composition locals change typography and spacing for
 * activity and work-detail documents, and the activity flag also turns qualifying one-row tables
 * into cards. Image aspect ratios are kept in a shared map so images keep their size when composed
 * again.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Static local, false by default; when true, DocumentInline, NativeDocumentNode and DocumentTable
 * use activity typography, and one-row heading tables render as cards.
 */
val LocalActivityDocument = staticCompositionLocalOf { false }

/**
 * Static local, false by default; when true, text uses work-detail sizes and the gaps between
 * blocks are tighter. It takes precedence over the activity flag in DocumentInline.
 */
val LocalWorkDetailDocument = staticCompositionLocalOf { false }

// Measured aspect ratios by image source, reused when an image is composed again.
private val documentImageRatios = mutableMapOf<String, Float>()

/**
 * Returns the cells of a table that can be shown as cards, or null. The table must have exactly
 * one tr, and every td/th cell must have no span other than 1. Each cell's first non-empty child
 * must be an h2, h3 or h4. A table with no cells also yields null through takeIf.
 */
internal fun activityTableCards(table: DocumentNode): List<DocumentNode>? {
    val rows = table.all().filter { it.tag == "tr" }.toList()
    if (rows.size != 1) return null
    val cells = rows.single().children.filter { it.tag == "td" || it.tag == "th" }
    return cells.takeIf {
        it.isNotEmpty() && it.all { cell ->
            cell.attributes["rowspan"] in setOf(null, "1") &&
                cell.attributes["colspan"] in setOf(null, "1") &&
                cell.children.firstOrNull { child -> child.tag.isNotEmpty() || child.text.isNotBlank() }?.tag in setOf("h2", "h3", "h4")
        }
    }
}

/**
 * Returns a group number only when the cell's first h2–h4 heading, trimmed, matches the
 * group-heading pattern as a whole. The number is then taken from anywhere in the cell's plain
 * text. For example "群号：123456" yields "123456". The (?!\d) lookahead rejects runs of 13 or more
 * digits instead of taking a 12-digit prefix.
 */
internal fun activityQqGroupNumber(cell: DocumentNode): String? {
    val title = cell.children.firstOrNull { it.tag in setOf("h2", "h3", "h4") }?.plain().orEmpty()
    if (!Regex("""wovoon\s*官方\s*QQ\s*群""", RegexOption.IGNORE_CASE).matches(title.trim())) return null
    return Regex("""(?:QQ)?群号\s*[:：]?\s*(\d{5,12})(?!\d)""", RegexOption.IGNORE_CASE)
        .find(cell.plain())?.groupValues?.get(1)
}

/**
 * Builds styled text where each run's marks are applied over exactly that run's character range.
 * Spoiler marks get a "spoiler" annotation holding the mark identity, and links get a "link"
 * annotation holding the href. DocumentInline reads both on tap. When editing is true, spoilers
 * are drawn as plain highlights and get no annotation.
 */
internal fun documentAnnotatedText(
    runs: List<DocumentRun>,
    revealed: Set<Long> = emptySet(),
    editing: Boolean = false,
): AnnotatedString = buildAnnotatedString {
    // start is taken before the append, so [start, length) covers only this run's text.
    runs.forEach { run ->
        val start = length
        append(run.text)
        run.marks.forEach { mark ->
            val style = when (mark.tag) {
                "strong", "b" -> SpanStyle(fontWeight = FontWeight.Bold)
                "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
                "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
                "strike", "s", "del" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                "code" -> SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0xFFEDF0F4))
                "sup" -> SpanStyle(fontSize = 11.sp, baselineShift = BaselineShift.Superscript)
                "sub" -> SpanStyle(fontSize = 11.sp, baselineShift = BaselineShift.Subscript)
                "a" -> SpanStyle(color = Color(0xFFA7690A), textDecoration = TextDecoration.Underline)
                "mark" -> if (mark.attributes["data-spoiler"] == "true" && !editing) {
                    // The annotation is added even for a revealed spoiler, so a second tap can
                    // find it and hide the spoiler again.
                    addStringAnnotation("spoiler", mark.identity.toString(), start, length)
                    if (mark.identity in revealed) SpanStyle(background = Color(0xFFFFEFC6))
                    else SpanStyle(color = Color.Transparent, background = Color(0xFF6E7682))
                } else SpanStyle(background = Color(0xFFFFEFC6))
                else -> SpanStyle()
            }
            // Styles on the same range are layered in mark order, so a later mark's decoration
            // replaces an earlier one. The combined decoration below exists for that reason.
            addStyle(style, start, length)
            if (mark.tag == "a") mark.attributes["href"]?.let { addStringAnnotation("link", it, start, length) }
        }
        // Underline and strike-through on the same run would otherwise override each other.
        if (run.marks.any { it.tag == "u" || it.tag == "a" } && run.marks.any { it.tag == "s" || it.tag == "strike" || it.tag == "del" }) {
            addStyle(
                SpanStyle(textDecoration = TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))),
                start,
                length,
            )
        }
        // This is added after every mark style so that it wins over link colour and underline.
        // Otherwise a hidden spoiler would leak a link's colour or underline.
        if (!editing) {
            val hiddenSpoiler = run.marks.firstOrNull {
                it.tag == "mark" && it.attributes["data-spoiler"] == "true" && it.identity !in revealed
            }
            if (hiddenSpoiler != null) {
                addStyle(
                    SpanStyle(
                        color = Color.Transparent,
                        background = Color(0xFF6E7682),
                        textDecoration = TextDecoration.None,
                    ),
                    start,
                    length,
                )
            }
        }
    }
}

@Composable
internal fun CommunityDocumentBody(content: String, allowVideo: Boolean = true) {
    // Parsing is done again only when the content string changes.
    val nodes = remember(content) { readCommunityDocument(content) }
    CommunityDocumentBody(nodes, allowVideo)
}

@Composable
internal fun CommunityDocumentBody(nodes: List<DocumentNode>, allowVideo: Boolean = true) {
    // preview holds the index into images of the image being viewed. It resets to closed whenever
    // the image list changes.
    val images = remember(nodes) { documentImages(nodes) }
    var preview by remember(images) { mutableStateOf<Int?>(null) }
    NativeDocumentNodes(nodes, images, allowVideo, onImage = { preview = it })
    val index = preview
    // The viewer is shown only while an index is set, and closing it clears the index.
    if (index != null) CommunityImageViewerDialog(images, index) { preview = null }
}

@Composable
internal fun NativeDocumentNodes(
    nodes: List<DocumentNode>,
    images: List<String>,
    allowVideo: Boolean,
    onImage: (Int) -> Unit,
    maxHeight: Dp? = null,
    onOverflow: (Boolean) -> Unit = {},
) {
    // With a height limit, blocks are composed lazily through BoundedDocumentColumn, which reports
    // through onOverflow whether anything was cut.
    if (maxHeight != null) {
        BoundedDocumentColumn(nodes.size, maxHeight, onOverflow, { nodes[it].id }) { index ->
            NativeDocumentNodesBlock(nodes, images, allowVideo, onImage, index)
        }
        return
    }
    Column(Modifier.fillMaxWidth()) {
        // Each block is keyed by node id, so remembered state such as image ratios and revealed
        // spoilers follows its node when the list changes.
        nodes.forEachIndexed { index, _ ->
            key(nodes[index].id) { NativeDocumentNodesBlock(nodes, images, allowVideo, onImage, index) }
        }
    }
}

@Composable
private fun NativeDocumentNodesBlock(
    nodes: List<DocumentNode>,
    images: List<String>,
    allowVideo: Boolean,
    onImage: (Int) -> Unit,
    index: Int,
) {
    // Each top-level block is measured on its own so BoundedDocumentColumn can stop between
    // blocks.
    val node = nodes[index]
    val isWorkDetail = LocalWorkDetailDocument.current
    Column(Modifier.fillMaxWidth()) {
        val isCompactImage = node.all().any { it.tag == "img" && it.attributes["data-compact"] == "true" }
        val previousCompact = index > 0 && nodes[index - 1].all().any {
            it.tag == "img" && it.attributes["data-compact"] == "true"
        }
        // Consecutive compact images are stacked without a gap.
        if (index > 0 && (!isCompactImage || !previousCompact)) Spacer(Modifier.height(if (isWorkDetail) 6.dp else 10.dp))
        NativeDocumentNode(node, images, allowVideo, onImage)
    }
}

@Composable
internal fun BoundedDocumentColumn(
    itemCount: Int,
    maxHeight: Dp,
    onOverflow: (Boolean) -> Unit,
    itemKey: (Int) -> Any = { it },
    itemContent: @Composable (Int) -> Unit,
) {
    // Items are composed and measured one at a time until the running height reaches the limit.
    // Each item is measured with unbounded height so its natural height counts toward the limit.
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        val limit = if (maxHeight == Dp.Infinity) Int.MAX_VALUE else maxHeight.roundToPx()
        val placeables = mutableListOf<Placeable>()
        var used = 0
        var index = 0
        // Only compose items until the height limit is reached.
        while (index < itemCount) {
            // The check comes before composing, so the item that crosses the limit is still
            // composed. For example, with a limit of 300px and items of 120px each, the third item
            // brings used to 360 before the loop stops.
            if (used >= limit) break
            val placeable = subcompose(itemKey(index)) { itemContent(index) }
                .single()
                .measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
            placeables += placeable
            used += placeable.height
            index += 1
        }
        // Overflow is true when items were left uncomposed or the last item ran past the limit. In
        // the 300px example, used is 360, so it reports true. This is called on every measure
        // pass.
        onOverflow(index < itemCount || used > limit)
        // Height is capped at the limit (300px in the example), while width follows the widest
        // item.
        layout(
            width = constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0),
            height = constraints.constrainHeight(min(used, limit)),
        ) {
            // Items are stacked top to bottom in composition order.
            var y = 0
            placeables.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
        }
    }
}

@Composable
private fun DocumentInline(
    nodes: List<DocumentNode>,
    style: TextStyle = if (LocalWorkDetailDocument.current) {
        MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 26.sp)
    } else if (LocalActivityDocument.current) {
        MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp, lineHeight = 28.sp)
    } else {
        MaterialTheme.typography.bodyLarge.copy(lineHeight = 26.sp)
    },
) {
    // Runs and revealed spoilers are tied to nodes, so new content starts with every spoiler
    // hidden.
    val runs = remember(nodes) { documentRuns(nodes) }
    var revealedSpoilers by remember(nodes) { mutableStateOf(setOf<Long>()) }
    var leaveTarget by remember { mutableStateOf<String?>(null) }
    // The annotated text is rebuilt only when runs or the revealed set change.
    val annotated = remember(runs, revealedSpoilers) { documentAnnotatedText(runs, revealedSpoilers) }
    SelectionContainer {
        EmojiAnnotatedText(
            annotated,
            style = style.copy(color = MaterialTheme.colorScheme.onSurface),
            onClick = { offset ->
                val spoiler = annotated.getStringAnnotations("spoiler", offset, offset).firstOrNull()?.item?.toLongOrNull()
                val link = annotated.getStringAnnotations("link", offset, offset).firstOrNull()?.item
                if (spoiler != null && (spoiler !in revealedSpoilers || link == null)) {
                    // Tapping toggles the spoiler. A hidden spoiler at the same offset takes
                    // precedence over a link, so a hidden link is revealed before it can be
                    // followed; once revealed, the link is followed instead.
                    revealedSpoilers = if (spoiler in revealedSpoilers) revealedSpoilers - spoiler else revealedSpoilers + spoiler
                } else {
                    // Links are not opened directly. They go through the confirmation dialog below
                    // first.
                    link?.let { leaveTarget = it }
                }
            },
        )
    }
    // Opening the URL happens only after the user confirms, and both buttons clear the pending
    // target.
    leaveTarget?.let { url ->
        AppConfirmationDialog(
            onDismissRequest = { leaveTarget = null },
            title = { Text("离开 ObriVex？") },
            text = { Text(url) },
            confirmButton = {
                ConfirmationButton(onClick = { leaveTarget = null; openExternalUrl(url) }) { Text("离开") }
            },
            dismissButton = {
                ConfirmationButton(onClick = { leaveTarget = null }) { Text("留下") }
            },
            kind = ConfirmationKind.Link,
        )
    }
}

@Composable
private fun NativeDocumentNode(
    node: DocumentNode,
    images: List<String>,
    allowVideo: Boolean,
    onImage: (Int) -> Unit,
) {
    // Headings pick a font size and line height from the two document flags. Work-detail takes
    // precedence over activity, and h5 and h6 share the 18sp default.
    val isWorkDetail = LocalWorkDetailDocument.current
    val isActivityDocument = LocalActivityDocument.current
    when (node.tag) {
        "h1", "h2", "h3", "h4", "h5", "h6" -> DocumentInline(
            node.children,
            MaterialTheme.typography.titleLarge.copy(
                fontSize = when (node.tag) {
                    "h1" -> if (isWorkDetail) 24.sp else 26.sp
                    "h2" -> if (isWorkDetail) 22.sp else if (isActivityDocument) 21.sp else 23.sp
                    "h3" -> if (isActivityDocument) 18.sp else 20.sp
                    else -> 18.sp
                },
                fontWeight = FontWeight.Bold,
                lineHeight = if (isWorkDetail) 28.sp else if (isActivityDocument) 30.sp else 32.sp,
            ),
        )
        "blockquote" -> Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                .padding(12.dp),
        ) {
            // Quoted content is laid out like any other container, inside a bordered, padded box.
            Box(Modifier.weight(1f)) { DocumentChildren(node.children, images, allowVideo, onImage) }
        }
        "video" -> if (allowVideo) node.attributes["src"]?.let { CommunityInlineVideo(it) }
        "table" -> DocumentTable(node, images, allowVideo, onImage)
        "pre" -> Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
            SelectionContainer { Text(node.plain(), Modifier.padding(12.dp), fontFamily = FontFamily.Monospace) }
        }
        "img" -> {
            // Returning here leaves NativeDocumentNode entirely, so an image without a src renders
            // nothing.
            val src = node.attributes["src"] ?: return
            val declaredWidth = node.attributes["width"]?.toFloatOrNull()
            val declaredHeight = node.attributes["height"]?.toFloatOrNull()
            // The initial ratio prefers declared width/height, then a cached measurement, then 1.
            // For example, width 800 and height 600 give about 1.333.
            var ratio by remember(src, declaredWidth, declaredHeight) {
                mutableStateOf(declaredWidth?.let { w -> declaredHeight?.let { h -> w / h } } ?: documentImageRatios[src] ?: 1f)
            }
            // The image is capped at its declared width in dp and centred when the screen is
            // wider.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                DocumentImage(
                    url = src,
                    description = node.attributes["alt"].orEmpty().ifBlank { "正文图片" },
                    modifier = Modifier
                        .widthIn(max = declaredWidth?.dp ?: Dp.Infinity)
                        .fillMaxWidth()
                        .aspectRatio(ratio.coerceAtLeast(0.005f))
                        .clickable { onImage(images.indexOf(src).coerceAtLeast(0)) },
                    onSize = { currentWidth, currentHeight ->
                        if (currentWidth > 0 && currentHeight > 0) {
                            // A measured ratio always goes into the shared cache. The state
                            // changes only when dimensions were not declared, so declared sizes
                            // are never overridden.
                            val measuredRatio = currentWidth.toFloat() / currentHeight
                            // The whole cache is dropped once it holds more than 200 entries,
                            // which keeps it bounded.
                            if (documentImageRatios.size > 200) documentImageRatios.clear()
                            documentImageRatios[src] = measuredRatio
                            if (declaredWidth == null || declaredHeight == null) ratio = measuredRatio
                        }
                    },
                )
            }
        }
        "ul", "ol" -> {
            // Numbering starts at the start attribute when it parses as an integer, otherwise at
            // 1.
            val start = node.attributes["start"]?.toIntOrNull() ?: 1
            var ordinal = start
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only li children are shown. Each item renders as a generic node, so its own
                // children go through DocumentChildren.
                node.children.filter { it.tag == "li" }.forEach { item ->
                    Row(Modifier.fillMaxWidth()) {
                        // The ordinal counter is a local variable, so it restarts from start on
                        // every recomposition and numbers only the li items.
                        Text(if (node.tag == "ol") "${ordinal++}." else "•", Modifier.widthIn(min = 28.dp).padding(end = 8.dp), lineHeight = 26.sp)
                        Box(Modifier.weight(1f)) {
                            NativeDocumentNode(item, images, allowVideo, onImage)
                        }
                    }
                }
            }
        }
        "hr" -> HorizontalDivider(Modifier.padding(vertical = 8.dp))
        "" -> if (node.text.isNotBlank()) DocumentInline(listOf(node))
        else -> DocumentChildren(node.children, images, allowVideo, onImage)
    }
}

@Composable
private fun DocumentChildren(
    nodes: List<DocumentNode>,
    images: List<String>,
    allowVideo: Boolean,
    onImage: (Int) -> Unit,
) {
    // Consecutive inline nodes are grouped into one text block; every other node stands alone.
    val groups = remember(nodes) {
        val result = mutableListOf<List<DocumentNode>>()
        var inline = mutableListOf<DocumentNode>()
        for (node in nodes) {
            // Text nodes, inline tags and br accumulate into the current group. Any other tag
            // closes that group and gets a group of its own, so the original order is kept.
            if (node.tag.isEmpty() || node.tag in documentInlineTags || node.tag == "br") {
                inline.add(node)
                continue
            }
            if (inline.isNotEmpty()) {
                result.add(inline)
                inline = mutableListOf()
            }
            result.add(listOf(node))
        }
        if (inline.isNotEmpty()) result.add(inline)
        result
    }
    val compactImageGroup = nodes.any { it.attributes["data-compact"] == "true" }
    // When any direct child is marked compact, items in the column get no spacing.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compactImageGroup) 0.dp else if (LocalWorkDetailDocument.current) 6.dp else 8.dp)) {
        groups.forEach { group ->
            val first = group.first()
            if (first.tag.isEmpty() || first.tag in documentInlineTags || first.tag == "br") DocumentInline(group)
            else NativeDocumentNode(first, images, allowVideo, onImage)
        }
    }
}

@Composable
private fun DocumentTable(
    table: DocumentNode,
    images: List<String>,
    allowVideo: Boolean,
    onImage: (Int) -> Unit,
) {
    val cards = remember(table) { activityTableCards(table) }
    // Cards are used only in activity documents, and only when activityTableCards accepts the
    // table.
    if (LocalActivityDocument.current && cards != null) {
        val clipboard = LocalClipboardManager.current
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The caption, if any, is shown above the cards as inline text.
            table.children.firstOrNull { it.tag == "caption" }?.let { DocumentInline(it.children) }
            cards.forEach { cell ->
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = AppCorners.card,
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        DocumentChildren(cell.children, images, allowVideo, onImage)
                        // A copy button appears only for cells whose heading and text match the
                        // group-number patterns.
                        activityQqGroupNumber(cell)?.let { qqGroup ->
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(qqGroup))
                                    showToast("群号已复制，去 QQ 搜索加入")
                                },
                                shape = AppCorners.control,
                            ) { Text(qqGroup) }
                        }
                    }
                }
            }
        }
        return
    }
    // Place cells on a grid, skipping positions already covered by row or column spans.
    val cells = remember(table) {
        // occupied records every grid position covered by an earlier cell, including positions
        // covered by its spans.
        val occupied = mutableSetOf<Pair<Int, Int>>()
        val result = mutableListOf<DocumentCell>()
        var cursorRow = 0
        table.all().filter { it.tag == "tr" }.forEach { tr ->
            var cursorColumn = 0
            tr.children.filter { it.tag == "td" || it.tag == "th" }.forEach { node ->
                while (cursorRow to cursorColumn in occupied) cursorColumn++
                val rowSpan = node.attributes["rowspan"]?.toIntOrNull()?.coerceIn(1, 32) ?: 1
                val columnSpan = node.attributes["colspan"]?.toIntOrNull()?.coerceIn(1, 32) ?: 1
                result += DocumentCell(node, cursorRow, cursorColumn, rowSpan, columnSpan)
                for (row in cursorRow until cursorRow + rowSpan) for (column in cursorColumn until cursorColumn + columnSpan) occupied += row to column
                cursorColumn += columnSpan
            }
            cursorRow += 1
        }
        result
    }
    // The caption appears even when the table has no cells.
    table.children.firstOrNull { it.tag == "caption" }?.let { DocumentInline(it.children) }
    // This early return also keeps the maxOf calls below from running on an empty list.
    if (cells.isEmpty()) return
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
        Layout(
            content = {
                cells.forEach { cell ->
                    Box(
                        Modifier
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                            .background(if (cell.node.tag == "th") MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
                            .padding(10.dp),
                    ) { DocumentChildren(cell.node.children, images, allowVideo, onImage) }
                }
            },
        ) { measurables, _ ->
            val columnWidth = 156.dp.roundToPx()
            val rowCount = cells.maxOf { it.row + it.rows }
            val columnCount = cells.maxOf { it.column + it.columns }
            val heights = IntArray(rowCount) { 44.dp.roundToPx() }
            val placeables = measurables.mapIndexed { index, measurable ->
                val cell = cells[index]
                // Each cell is measured at the combined width of its spanned columns. measurables
                // follow cells in order, so the two can be indexed together.
                val placeable = measurable.measure(Constraints.fixedWidth(cell.columns * columnWidth))
                // Grow the last spanned row when the cell is taller than its rows.
                val occupiedHeight = (cell.row until cell.row + cell.rows).sumOf { heights[it] }
                // Only the cell's last spanned row grows. For example, a 120px cell spanning two
                // 44px rows adds 32px to the second row.
                if (placeable.height > occupiedHeight) heights[cell.row + cell.rows - 1] += placeable.height - occupiedHeight
                placeable
            }
            // Placement runs after all measuring, so every y offset uses the final row heights.
            // The total width may exceed the screen, and the horizontal scroll lets it be reached.
            layout(columnCount * columnWidth, heights.sum()) {
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(cells[index].column * columnWidth, heights.take(cells[index].row).sum())
                }
            }
        }
    }
}
