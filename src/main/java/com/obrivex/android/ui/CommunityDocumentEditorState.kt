/*
 * Keeps the editable state of a rich-text post in Compose state: a tree of DocumentNode blocks,
 * the selected block id, its text range, the inline marks waiting for the next typed text, and the
 * media node being edited. Each editing command builds a new node list and hands it to commit.
 * commit enforces the HTML and text length limits, pushes an undo snapshot, clears redo and
 * reports the serialized HTML through onChange. undo and redo move History snapshots between two
 * stacks and apply them with restore. finishUpload swaps upload placeholders in the live nodes and
 * in every snapshot without going through commit. While setEditingActive(false) is in effect,
 * focus, edit and insertEmoji ignore input.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.random.Random

/** 社区文档编辑器的状态：文档节点、选区、格式标记和撤销历史。 */
internal class CommunityDocumentEditorState(html: String) {
    /**
     * Snapshot of everything undo and redo bring back; history() captures the current values
     * before a change is applied.
     */
    private data class History(
        val nodes: List<DocumentNode>,
        val selected: Long?,
        val selection: TextRange,
        val marks: List<DocumentMark>?,
        val media: Long?,
    )
    /**
     * Undo stack with the newest entry last; commit trims it to the 60 most recent snapshots.
     */
    private var undoValues by mutableStateOf<List<History>>(emptyList())
    /**
     * Redo stack, filled only by undo and emptied by every commit that changes the HTML.
     */
    private var redoValues by mutableStateOf<List<History>>(emptyList())
    /**
     * An empty parse result becomes one empty paragraph, so there is always a block to focus; only
     * commit, restore and finishUpload replace the list.
     */
    var nodes by mutableStateOf(readCommunityDocument(html).editorDocumentNodes().ifEmpty { listOf(DocumentNode(tag = "p")) }); private set
    var selected by mutableStateOf<Long?>(null)
    var selection by mutableStateOf(TextRange.Zero)
    /**
     * Marks for text typed at a collapsed cursor. When null, insertEmoji, mark and insertLink fall
     * back to the marks of the neighbouring character; an empty list means typing without
     * formatting.
     */
    var pendingMarks by mutableStateOf<List<DocumentMark>?>(null)
    /**
     * Id of the block the UI should focus after an operation; set after successful commits and by
     * restore.
     */
    var focusRequest by mutableStateOf<Long?>(null)
    var error by mutableStateOf("")
    var emojiPickerOpen by mutableStateOf(false)
    var onChange: (String) -> Unit = {}
    var onCancelUpload: (String) -> Unit = {}
    /**
     * While set, textSelected is false and insert places the new block after the media's
     * container.
     */
    var editingMedia by mutableStateOf<Long?>(null)
    private var editingActive = true
    /**
     * Block whose consecutive edit commits share one undo snapshot; set to null whenever a new
     * undo step must start.
     */
    private var typingNode: Long? = null
    private fun history() = History(nodes, selected, selection, pendingMarks, editingMedia)
    fun setEditingActive(active: Boolean) {
        editingActive = active
    }
    val canUndo: Boolean get() = undoValues.isNotEmpty()
    val canRedo: Boolean get() = redoValues.isNotEmpty()
    /**
     * True only when no media is being edited and the selected block exists and is not img, video,
     * hr or figure.
     */
    val textSelected: Boolean get() = editingMedia == null && selected?.let { id -> findDocumentNode(nodes, id)?.let { it.tag !in setOf("img", "video", "hr", "figure") } } == true
    /**
     * The !! only runs after textSelected has confirmed that selected is non-null; code blocks
     * (pre) are excluded.
     */
    val inlineEnabled: Boolean get() = textSelected && findDocumentNode(nodes, selected!!)?.tag != "pre"
    /**
     * Drops the selection state only; nodes and history are untouched.
     */
    fun clearTextSelection() {
        selected = null
        pendingMarks = null
        focusRequest = null
        typingNode = null
        editingMedia = null
    }
    /** 查询当前选区是否已经被某个行内标记完整覆盖。 */
    fun marked(tag: String, attributes: Map<String, String> = emptyMap()): Boolean {
        // Pending marks decide the format of the next typed text, so they answer first.
        if (!inlineEnabled) return false
        pendingMarks?.let { return it.any { mark -> mark.matchesFormat(tag, attributes) } }
        val node = selected?.let { findDocumentNode(nodes, it) } ?: return false
        val runs = node.children.documentRuns()
        val length = runs.sumOf { it.text.length }
        // The range is clamped because selection may have been set against a different text
        // length.
        val start = selection.min.coerceIn(0, length)
        val end = selection.max.coerceIn(start, length)
        // A collapsed cursor is judged by the character before it, or by the first character at
        // position 0. Cursor 3 checks [2,3), and cursor 0 checks [0,1); in an empty block the
        // query is empty and the result is false.
        val queries = if (start == end) runs.sliceDocumentRuns((start - 1).coerceAtLeast(0), if (start == 0) 1.coerceAtMost(length) else start)
        else runs.sliceDocumentRuns(start, end)
        // Every run in the range must carry the mark, so partly formatted text counts as unmarked.
        return queries.isNotEmpty() && queries.all { run -> run.marks.any { it.matchesFormat(tag, attributes) } }
    }
    /** 生成块对应的输入框值；只有当前选中的块带上选区。 */
    fun fieldValue(node: DocumentNode): TextFieldValue {
        val text = node.plain()
        // Other blocks get a zero range so that only the selected field shows a caret or
        // highlight.
        val range = if (selected == node.id) TextRange(selection.start.coerceIn(0, text.length), selection.end.coerceIn(0, text.length)) else TextRange.Zero
        return TextFieldValue(text, range)
    }
    /**
     * The limit check runs first, so an oversized change leaves all state untouched and returns
     * false. An undo snapshot is skipped when typing continues in the block of the previous
     * commit. For example, three keystrokes in block 5 push one snapshot: the first commit sees
     * typingNode null, and the next two see 5.
     */
    private fun commit(value: List<DocumentNode>, typing: Long? = null, before: History = history()): Boolean {
        val html = documentHtml(value)
        if (html.length > POST_HTML_LIMIT || documentText(value).length > MOBILE_POST_TEXT_LIMIT) {
            error = "正文超出长度限制，请精简内容"
            return false
        }
        // Changes that serialize to the same HTML succeed without a history entry or onChange.
        if (html == documentHtml(nodes)) {
            error = ""
            return true
        }
        if (typing == null || typing != typingNode) undoValues = (undoValues + before).takeLast(60)
        typingNode = typing
        redoValues = emptyList()
        nodes = value
        error = ""
        onChange(html)
        return true
    }
    /**
     * The media id is dropped if that node no longer exists, and focus is requested only for a
     * text block; onChange fires even when the HTML did not change.
     */
    private fun restore(value: History) {
        nodes = value.nodes
        selected = value.selected
        selection = value.selection
        pendingMarks = value.marks
        editingMedia = value.media?.takeIf { findDocumentNode(nodes, it) != null }
        typingNode = null
        error = ""
        focusRequest = selected?.takeIf { textSelected }
        onChange(documentHtml(nodes))
    }
    fun undo() {
        val value = undoValues.lastOrNull() ?: return
        // The current state goes onto redo before restoring, so redo can return to it.
        redoValues = redoValues + history()
        undoValues = undoValues.dropLast(1)
        restore(value)
    }
    fun insertEmoji(emoji: String) {
        if (!editingActive) return
        // With nothing selected and the document a single empty paragraph, that paragraph is
        // focused first, so the emoji goes into it rather than into a new paragraph after it.
        if (selected == null && nodes.size == 1 && nodes.first().tag == "p" && nodes.first().plain().isEmpty()) focus(nodes.first(), TextRange.Zero)
        val node = selected?.takeIf { textSelected }?.let { findDocumentNode(nodes, it) }
        // No text block is selected: the emoji becomes a new paragraph through insert.
        if (node == null) {
            insert(DocumentNode(tag = "p", children = listOf(DocumentNode(text = emoji))))
            return
        }
        val runs = node.children.documentRuns()
        val length = node.plain().length
        val start = selection.min.coerceIn(0, length)
        val end = selection.max.coerceIn(start, length)
        // The emoji takes the pending marks, or else the marks of the character before the cursor;
        // at cursor 0 the slice is [0,0).
        val marks = pendingMarks ?: runs.sliceDocumentRuns((start - 1).coerceAtLeast(0), start).lastOrNull()?.marks.orEmpty()
        // Any selected text is replaced by the emoji.
        val value = runs.sliceDocumentRuns(0, start) + DocumentRun(emoji, marks) + runs.sliceDocumentRuns(end, length)
        if (commit(updateDocumentNode(nodes, node.id) { listOf(it.copy(children = value.runNodes())) })) {
            // The caret lands after the emoji, measured in UTF-16 units, so a surrogate-pair emoji
            // advances it by 2.
            selection = TextRange(start + emoji.length)
            focusRequest = node.id
        }
    }
    fun redo() {
        val value = redoValues.lastOrNull() ?: return
        // Mirrors undo: the current state is saved for undo before the redo snapshot is restored.
        undoValues = undoValues + history()
        redoValues = redoValues.dropLast(1)
        restore(value)
    }
    fun focus(node: DocumentNode, range: TextRange) {
        if (!editingActive) return
        // Moving the caret or switching blocks discards pending marks and ends the typing undo
        // group.
        if (selected != node.id || selection != range) {
            pendingMarks = null
            typingNode = null
        }
        editingMedia = null
        selected = node.id
        selection = range
    }
    fun blockActive(tag: String): Boolean {
        if (!textSelected) return false
        val selectedId = selected ?: return false
        // For "p", true when the block is p, li, td or th and no ul, ol or blockquote contains it.
        // For any other tag, true when some node with that tag has the selected id in its all().
        return if (tag == "p") findDocumentNode(nodes, selectedId)?.tag in setOf("p", "li", "td", "th") &&
            nodes.none { root -> root.all().any { it.tag in setOf("ul", "ol", "blockquote") && it.all().any { child -> child.id == selectedId } } }
        else nodes.any { root -> root.all().any { it.tag == tag && it.all().any { child -> child.id == selectedId } } }
    }
    /** 列表项中输入新的换行时按行拆分成多个列表项；其他输入只重建当前块的内容。 */
    fun edit(node: DocumentNode, next: TextFieldValue) {
        if (!editingActive) return
        // The snapshot is taken before selected and selection change, so undo returns the caret to
        // where it was before this edit.
        val oldHistory = history()
        selected = node.id
        selection = next.selection
        // The last li in traversal order whose subtree holds the edited block.
        val list = nodes.asSequence().flatMap { it.all() }.lastOrNull { it.tag == "li" && it.all().any { child -> child.id == node.id } }
        // The list path runs only when the new text has more newlines than before.
        if (list != null && next.text.count { it == '\n' } > node.plain().count { it == '\n' }) {
            // Enter in an empty list item turns it into a paragraph outside the list.
            if (node.plain().isEmpty() && next.text == "\n") {
                if (commit(blockNodes(nodes, node, "p"), before = oldHistory)) {
                    selection = TextRange.Zero
                    focusRequest = selected
                }
                return
            }
            val runs = editDocumentRuns(node.children.documentRuns(), next.text, pendingMarks)
            // Each line becomes a paragraph sliced from the edited runs. Only the first keeps the
            // block id; the others get random ids. The offset skips the newline: "ab\ncd" slices
            // [0,2) and [3,5).
            val pieces = next.text.split('\n')
            var offset = 0
            val blocks = pieces.mapIndexed { index, piece ->
                val children = runs.sliceDocumentRuns(offset, offset + piece.length)
                node.copy(tag = "p", children = children.runNodes(), id = if (index == 0) node.id else Random.nextLong()).also { offset += piece.length + 1 }
            }
            // The item becomes one li per line. The last li also receives the item's other
            // children, such as a nested list, unless the edited block is the li itself.
            val value = updateDocumentNode(nodes, list.id) { current ->
                blocks.mapIndexed { index, block ->
                    DocumentNode(tag = "li", children = listOf(block) + if (index == blocks.lastIndex && list.id != node.id) list.children.filterNot { it.id == node.id } else emptyList())
                }
            }
            if (!commit(value, before = oldHistory)) return
            // The caret goes to the line that contains it. In "ab\ncd" with cursor 4, one newline
            // precedes it, so it lands in block 1 at column 4 − 3 = 1.
            val cursor = next.selection.end.coerceIn(0, next.text.length)
            selected = blocks[next.text.take(cursor).count { it == '\n' }.coerceAtMost(blocks.lastIndex)].id
            selection = TextRange(cursor - (next.text.take(cursor).lastIndexOf('\n') + 1))
            focusRequest = selected
            return
        }
        // Code blocks keep their text as one unformatted code child.
        val children = if (node.tag == "pre") listOf(DocumentNode(tag = "code", children = listOf(DocumentNode(text = next.text))))
        else editDocumentRuns(node.children.documentRuns(), next.text, pendingMarks).runNodes()
        // Passing node.id groups keystrokes into one undo step. If the commit is rejected, the old
        // selection is put back and focus requested, so the field shows the stored text again.
        if (!commit(updateDocumentNode(nodes, node.id) { listOf(it.copy(children = children)) }, node.id, oldHistory)) {
            selection = oldHistory.selection
            focusRequest = node.id
        }
    }
    /** 给选区切换行内标记；未选中文字时只切换待输入的标记，代码块不接受行内标记。 */
    fun mark(tag: String?, attributes: Map<String, String> = emptyMap()) {
        val node = selected?.let { findDocumentNode(nodes, it) }
            ?: run { error = "先点正文中的段落，再选择格式"; return }
        if (!inlineEnabled) {
            error = "请先选择普通正文，代码块保留原文"
            return
        }
        val runs = node.children.documentRuns()
        val length = runs.sumOf { it.text.length }
        val start = selection.min.coerceIn(0, length)
        val end = selection.max.coerceIn(start, length)
        val mark = tag?.let { DocumentMark(it, attributes) }
        if (start == end) {
            // At a collapsed cursor only pendingMarks toggle. They start from the first run of
            // [start−1, start+1), which is the character before the cursor when there is one.
            val current = pendingMarks ?: runs.sliceDocumentRuns((start - 1).coerceAtLeast(0), (start + 1).coerceAtMost(length)).firstOrNull()?.marks.orEmpty()
            // A null tag turns off all pending marks.
            pendingMarks = if (mark == null) emptyList() else if (current.any { it.matchesFormat(mark.tag, attributes) }) current.filterNot { it.matchesFormat(mark.tag, attributes) } else current + mark
            // The next keystroke starts a fresh undo step, so the format change and the typing are
            // undone separately.
            typingNode = null
            error = ""
            return
        }
        commit(updateDocumentNode(nodes, node.id) { listOf(it.copy(children = runs.formatDocumentRuns(start, end, mark).runNodes())) })
    }
    fun block(requested: String) {
        val node = selected?.let { findDocumentNode(nodes, it) } ?: run { error = "先点正文中的段落，再选择格式"; return }
        if (!textSelected) return
        // Requesting a block type that is already active converts the block back to a paragraph.
        // Toggling blockquote off also sets quoteOnly.
        val tag = if (requested != "p" && blockActive(requested)) "p" else requested
        if (commit(blockNodes(nodes, node, tag, requested == "blockquote" && blockActive("blockquote")))) {
            pendingMarks = null
            focusRequest = node.id
        }
    }
    /** 把当前块转换成指定块类型；列表项和表格单元格保持所在结构。 */
    private fun blockNodes(value: List<DocumentNode>, node: DocumentNode, tag: String, quoteOnly: Boolean = false): List<DocumentNode> {
        // Blockquote wraps the block, turning li, td or th into p. Pre flattens the text into one
        // code child. ul and ol wrap the block in a new one-item list. Other tags retag the block,
        // and text leaving pre becomes a plain run.
        val replacement = when (tag) {
            "blockquote" -> DocumentNode(tag = tag, children = listOf(node.copy(tag = if (node.tag in setOf("li", "td", "th")) "p" else node.tag)))
            "pre" -> node.copy(tag = "pre", children = listOf(DocumentNode(tag = "code", children = listOf(DocumentNode(text = node.plain())))))
            "ul", "ol" -> DocumentNode(tag = tag, children = listOf(DocumentNode(tag = "li", children = listOf(node.copy(tag = "p", children = if (node.tag == "pre") listOf(DocumentRun(node.plain())).runNodes() else node.children)))))
            else -> node.copy(tag = tag, children = if (node.tag == "pre") listOf(DocumentRun(node.plain())).runNodes() else node.children)
        }
        val list = value.asSequence().flatMap { it.all() }.lastOrNull { it.tag in setOf("ul", "ol") && it.all().any { child -> child.id == node.id } }
        val cell = if (node.tag in setOf("td", "th")) node else null
        var next = when {
            // When the block is not itself a blockquote the tree is left as is, and unquoteNodes
            // below removes the enclosing quote.
            quoteOnly -> if (node.tag == "blockquote") updateDocumentNode(value, node.id) { listOf(replacement) } else value
            list != null -> {
                // The list is split in three: earlier items stay in the original list, the
                // replacement takes the item's place, and later items go into a new list of the
                // same tag.
                val changed = list.children.indexOfFirst { it.all().any { child -> child.id == node.id } }
                val before = list.children.take(changed)
                val after = list.children.drop(changed + 1)
                // If the block sits inside the item, only the block is replaced; the item's other
                // children move out beside it.
                val item = if (list.children[changed].id == node.id) listOf(replacement) else updateDocumentNode(list.children[changed].children, node.id) { listOf(replacement) }
                // An ordered list continues its numbering: with start 1 and the third item changed
                // (index 2), the trailing list starts at 4.
                val first = list.attributes?.get("start")?.toIntOrNull() ?: 1
                updateDocumentNode(value, list.id) { listOfNotNull(before.takeIf { it.isNotEmpty() }?.let { list.copy(children = it) }) + item + listOfNotNull(after.takeIf { it.isNotEmpty() }?.let { DocumentNode(tag = list.tag, attributes = if (list.tag == "ol") (list.attributes ?: emptyMap()) + ("start" to (first + changed + 1).toString()) else list.attributes, children = it) }) }
            }
            // A table cell stays a cell of the same tag and attributes, with the converted block
            // as its only child.
            cell != null -> updateDocumentNode(value, cell.id) { listOf(DocumentNode(tag = cell.tag, attributes = cell.attributes, children = listOf(replacement))) }
            else -> updateDocumentNode(value, node.id) { listOf(replacement) }
        }
        // Converting to a paragraph also lifts the block out of any enclosing quote.
        return if (tag == "p") unquoteNodes(node, next) else next
    }
    /** 普通正文按钮用于退出引用，但必须只移除当前块，不能误删其他引用。 */
    private fun unquoteNodes(node: DocumentNode, value: List<DocumentNode>): List<DocumentNode> =
        value.flatMap { current ->
            if (current.tag != "blockquote" || current.all().none { it.id == node.id }) return@flatMap listOf(current.copy(children = unquoteNodes(node, current.children)))
            // The quote splits around the child holding the block: quote [a,b,c] with the block in
            // b becomes quote [a], b, quote [c]. Recursing on b strips nested quotes too.
            val index = current.children.indexOfFirst { child -> child.all().any { it.id == node.id } }
            listOfNotNull(current.takeIf { index > 0 }?.copy(children = current.children.take(index))) +
                unquoteNodes(node, listOf(current.children[index])) +
                listOfNotNull(if (index < current.children.lastIndex) DocumentNode(tag = "blockquote", children = current.children.drop(index + 1)) else null)
        }
    /** 插入块；段落或标题在光标处拆分，块后接一个承接剩余内容的段落并获得焦点。 */
    fun insert(block: DocumentNode) {
        // While media is edited, the block goes after the paragraph or figure that directly holds
        // the media, or after the media node itself, followed by an empty paragraph that takes
        // focus.
        editingMedia?.let { replaced ->
            val after = DocumentNode(tag = "p")
            val container = nodes.asSequence().flatMap { it.all() }.lastOrNull { it.tag in setOf("p", "figure") && it.children.any { child -> child.id == replaced } }?.id ?: replaced
            if (commit(updateDocumentNode(nodes, container) { listOf(it, block, after) })) {
                editingMedia = null
                selected = after.id
                selection = TextRange.Zero
                pendingMarks = null
                focusRequest = after.id
            }
            return
        }
        // With no selection, the trailing empty paragraph is used if there is one.
        val selectedNode = selected?.let { findDocumentNode(nodes, it) } ?: nodes.lastOrNull()?.takeIf { it.tag == "p" && it.plain().isEmpty() }
        val after = DocumentNode(tag = "p")
        // Paragraphs and headings split at the caret. "hello" with caret 2 gives the original
        // block "he", then the new block, then a paragraph "llo". The leading part is dropped when
        // the caret is at 0.
        val next = if (selectedNode != null && selectedNode.tag in setOf("p", "h1", "h2", "h3", "h4", "h5", "h6")) {
            val runs = selectedNode.children.documentRuns()
            val length = runs.sumOf { it.text.length }
            val cursor = selection.max.coerceIn(0, length)
            updateDocumentNode(nodes, selectedNode.id) { listOfNotNull(it.copy(children = runs.sliceDocumentRuns(0, cursor).runNodes()).takeIf { _ -> cursor > 0 }) + block + after.copy(children = runs.sliceDocumentRuns(cursor, length).runNodes()) }
        } else {
            // Otherwise the block follows the top-level node that contains the selection, or goes
            // at the end when none does.
            val index = nodes.indexOfFirst { node -> node.all().any { it.id == selected } }
            nodes.take(if (index < 0) nodes.size else index + 1) + block + after + nodes.drop(if (index < 0) nodes.size else index + 1)
        }
        commit(next)
        // commit may reject the change for length, so focus moves only if the new paragraph is
        // really present.
        if (findDocumentNode(nodes, after.id) != null) {
            selected = after.id
            selection = TextRange.Zero
            pendingMarks = null
            focusRequest = after.id
        }
    }
    private fun selectionRuns(): List<DocumentRun> {
        if (!inlineEnabled) return emptyList()
        val node = findDocumentNode(nodes, selected!!)!!
        val runs = node.children.documentRuns()
        val length = runs.sumOf { it.text.length }
        val start = selection.min.coerceIn(0, length)
        val end = selection.max.coerceIn(start, length)
        // Uses the same range rule as marked: the character before a collapsed caret, or the first
        // character at 0.
        return runs.sliceDocumentRuns(if (start == end) (start - 1).coerceAtLeast(0) else start, if (start == end && start == 0) 1.coerceAtMost(length) else end)
    }
    fun linkActive(): Boolean = selectionRuns().any { it.marks.any { mark -> mark.tag == "a" } }
    fun removeLink() {
        val node = selected?.let { findDocumentNode(nodes, it) } ?: return
        if (!inlineEnabled) return
        val runs = node.children.documentRuns()
        val mark = selectionRuns().flatMap { it.marks }.firstOrNull { it.tag == "a" } ?: return
        // A collapsed caret removes every run of the link with the same identity across the block.
        // A range strips links only inside it and leaves the text outside unchanged.
        val next = if (selection.collapsed) runs.map { run -> run.copy(marks = run.marks.filterNot { it.tag == "a" && it.identity == mark.identity }) } else runs.sliceDocumentRuns(0, selection.min) + runs.sliceDocumentRuns(selection.min, selection.max).map { run -> run.copy(marks = run.marks.filterNot { it.tag == "a" }) } + runs.sliceDocumentRuns(selection.max, node.plain().length)
        if (commit(updateDocumentNode(nodes, node.id) { listOf(it.copy(children = next.runNodes())) })) {
            pendingMarks = pendingMarks?.filterNot { it.tag == "a" }
            focusRequest = node.id
        }
    }
    /** 链接限制 https，并按现有选区设置可见文字。 */
    fun insertLink(label: String, url: String) {
        val safe = safeCommunityUrl(url) ?: run { error = "请输入有效的 HTTPS 链接"; return }
        val node = selected?.let { findDocumentNode(nodes, it) } ?: run { error = "先选择正文中的插入位置"; return }
        if (!inlineEnabled) return
        val runs = node.children.documentRuns()
        val length = runs.sumOf { it.text.length }
        val start = selection.min.coerceIn(0, length)
        val end = selection.max.coerceIn(start, length)
        // The visible text falls back to the selected text, then to the URL.
        val text = label.ifBlank { runs.sliceDocumentRuns(start, end).joinToString("") { it.text }.ifBlank { safe } }
        val linked = DocumentMark("a", mapOf("href" to safe))
        // When the label equals the selected text, the runs keep their formatting and any old link
        // gives way to the new one. Otherwise the range becomes one run with pending or
        // neighbouring marks.
        val replacement = if (text == runs.sliceDocumentRuns(start, end).joinToString("") { it.text } && runs.sliceDocumentRuns(start, end).isNotEmpty())
            runs.sliceDocumentRuns(start, end).map { run -> run.copy(marks = run.marks.filterNot { it.tag == "a" } + linked) }
        else listOf(DocumentRun(text, (pendingMarks ?: selectionRuns().firstOrNull()?.marks.orEmpty()).filterNot { it.tag == "a" } + linked))
        val next = runs.sliceDocumentRuns(0, start) + replacement + runs.sliceDocumentRuns(end, length)
        if (commit(updateDocumentNode(nodes, node.id) { listOf(it.copy(children = next.runNodes())) })) {
            // Afterwards the selection covers the link text.
            selection = TextRange(start, start + text.length)
            pendingMarks = null
            focusRequest = node.id
        }
    }
    /** 清除当前选区的全部行内格式，并把块恢复为普通正文。 */
    fun clearFormatting() {
        val node = selected?.let { findDocumentNode(nodes, it) } ?: return
        if (!textSelected) return
        // A collapsed caret clears the whole block.
        val cleaned = node.copy(children = node.children.documentRuns().formatDocumentRuns(if (selection.collapsed) 0 else selection.min, if (selection.collapsed) node.plain().length else selection.max, null).runNodes())
        if (commit(blockNodes(updateDocumentNode(nodes, node.id) { listOf(cleaned) }, cleaned, "p"))) {
            // An empty list, not null, so the next typed text stays plain instead of inheriting
            // neighbouring marks.
            pendingMarks = emptyList()
            typingNode = null
            focusRequest = node.id
        }
    }
    /**
     * Finds an hr directly before the selected block among its siblings, checking this level
     * before descending into children.
     */
    private fun List<DocumentNode>.findAdjacentDivider(): DocumentNode? {
        val index = indexOfFirst { it.id == selected }
        if (index > 0 && this[index - 1].tag == "hr") return this[index - 1]
        return firstNotNullOfOrNull { it.children.findAdjacentDivider() }
    }
    private fun adjacentDivider(): DocumentNode? = if (textSelected) nodes.findAdjacentDivider() else null
    fun dividerActive(): Boolean = adjacentDivider() != null
    fun toggleDivider() {
        // Without an adjacent divider, one is inserted instead of removed.
        val divider = adjacentDivider() ?: run { insert(DocumentNode(tag = "hr")); return }
        var nextSelected: Long? = selected
        var nextRange = selection
        fun List<DocumentNode>.remove(): List<DocumentNode> = indexOfFirst { it.id == divider.id }.takeIf { it >= 0 }?.let { index ->
            val before = getOrNull(index - 1)
            val after = getOrNull(index + 1)
            // Text neighbours of the same tag merge: p "ab", hr, p "cd" becomes p "abcd" with the
            // caret at 2.
            if (before != null && after != null && before.tag == after.tag && before.tag in setOf("p", "h1", "h2", "h3")) {
                nextSelected = before.id
                nextRange = TextRange(before.plain().length)
                take(index - 1) + before.copy(children = before.children + after.children) + drop(index + 2)
            } else filterNot { it.id == divider.id }
        } ?: map { it.copy(children = it.children.remove()) }
        if (commit(nodes.remove())) {
            selected = nextSelected
            selection = nextRange
            focusRequest = nextSelected
        }
    }
    /** 删除节点；表格单元格只清空内容，文档为空时补一个空段落，并取消对应的上传。 */
    fun remove(id: Long) {
        // The upload key is read before removal, and the upload is cancelled whether or not the
        // commit succeeds.
        val uploadKey = findDocumentNode(nodes, id)?.attributes?.get("data-mobile-upload")
        val cleared = updateDocumentNode(nodes, id) { if (it.tag in setOf("td", "th")) listOf(it.copy(children = emptyList())) else emptyList() }
        commit(cleared.ifEmpty { listOf(DocumentNode(tag = "p")) })
        uploadKey?.let(onCancelUpload)
    }
    private fun List<DocumentNode>.findMoveParent(id: Long): DocumentNode? =
        asSequence().flatMap { it.all() }.firstOrNull {
            // A p or figure whose only child with a tag or non-blank text is the node.
            it.tag in setOf("p", "figure") && it.children.count { child -> child.tag.isNotEmpty() || child.text.isNotBlank() } == 1 && it.children.any { child -> child.id == id }
        }
    /** 把节点在所在列表中移动 delta 位；节点是段落或 figure 的唯一内容时移动整个容器。 */
    fun move(id: Long, delta: Int) {
        if (!canMove(id, delta)) return
        val target = nodes.findMoveParent(id)?.id ?: id
        fun List<DocumentNode>.reorder(): List<DocumentNode> {
            val index = indexOfFirst { it.id == target }
            // Remove, then insert at the clamped index: [a,b,c] moving a by 1 gives [b,c] and then
            // [b,a,c].
            if (index >= 0) return toMutableList().also { it.add((index + delta).coerceIn(0, it.lastIndex), it.removeAt(index)) }
            return map { it.copy(children = it.children.reorder()) }
        }
        commit(nodes.reorder())
    }
    fun canMove(id: Long, delta: Int): Boolean {
        val target = nodes.findMoveParent(id)?.id ?: id
        fun List<DocumentNode>.check(): Boolean {
            val index = indexOfFirst { it.id == target }
            // True only when the new index stays within the same sibling list.
            return if (index < 0) any { it.children.check() } else index + delta in indices
        }
        return nodes.check()
    }
    /** 用新的属性映射替换节点的全部属性。 */
    fun changeAttributes(id: Long, attributes: Map<String, String>) { commit(updateDocumentNode(nodes, id) { listOf(it.copy(attributes = attributes)) }) }
    /**
     * The placeholder figure is identified later by its data-mobile-upload value.
     */
    fun uploadPlaceholder(id: String) { insert(DocumentNode(tag = "figure", attributes = mapOf("data-mobile-upload" to id))) }
    fun finishUpload(id: String, media: DocumentNode?) {
        // The media takes the placeholder's node id and keeps its alt and data-compact attributes;
        // null media removes the placeholder.
        fun List<DocumentNode>.replace(): List<DocumentNode> = flatMap { node ->
            if (node.attributes?.get("data-mobile-upload") == id) listOfNotNull(media?.copy(attributes = media.attributes + node.attributes.filterKeys { it in setOf("alt", "data-compact") }, id = node.id))
            else listOf(node.copy(children = node.children.replace()))
        }
        nodes = nodes.replace()
        // Snapshots are rewritten too, so undo and redo never bring back a finished placeholder;
        // this path adds no undo step and skips the length check.
        undoValues = undoValues.map { it.copy(nodes = it.nodes.replace()) }
        redoValues = redoValues.map { it.copy(nodes = it.nodes.replace()) }
        onChange(documentHtml(nodes))
    }
}
