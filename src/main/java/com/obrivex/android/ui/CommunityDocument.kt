/*
 * Turns community post content into a tree of DocumentNode values and converts that tree to and
 * from flat text runs for the editor. readCommunityDocument tokenizes HTML, or the result of
 * mobilePostMarkdownToHtml when no start tag appears, keeps only listed tags with a per-tag set of
 * attributes, and then normalizes media. documentRuns flattens inline elements into runs that
 * carry a list of marks, editDocumentRuns and formatDocumentRuns rewrite those runs by character
 * offset, and runNodes rebuilds nodes from them. The other helpers walk the tree to render HTML or
 * text, collect images, or find and replace a node by id.
 */
package com.obrivex.android.ui

/**
 * Start tags outside this set are dropped, but the text inside them still goes to the enclosing
 * element.
 */
private val documentTags = setOf(
    "p", "br", "h1", "h2", "h3", "h4", "h5", "h6", "strong", "b", "em", "i",
    "u", "strike", "s", "del", "ul", "ol", "li", "blockquote", "pre", "code",
    "a", "img", "figure", "figcaption", "hr", "mark", "video", "source",
    "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption",
    "dl", "dt", "dd", "sup", "sub",
)

/**
 * documentRuns turns these tags into marks, and editorDocumentNodes groups them into paragraphs.
 */
internal val documentInlineTags = setOf(
    "strong", "b", "em", "i", "u", "strike", "s", "del", "code", "a", "mark", "sup", "sub",
)

/**
 * Matches a comment, a tag whose quoted values may contain '>', a run of text, or a lone '<'. The
 * lone '<' case makes a stray bracket a token that is kept as text.
 */
private val documentTokens = Regex(
    """(?s)<!--[\s\S]*?-->|</?[a-zA-Z][^>"']*(?:(?:"[^"]*"|'[^']*')[^>"']*)*>|[^<]+|<""",
)
/**
 * Groups 2 to 4 hold a double-quoted, single-quoted or unquoted value, and only one of them is
 * non-empty.
 */
private val documentAttributes = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")
private val documentHtmlStart = Regex("""(?is)<[a-z][^>]*>""")
/**
 * Captures the name for both open and close tags. Text tokens have no match and give null.
 */
private val documentTagName = Regex("""^</?([a-zA-Z][a-zA-Z0-9]*)""")
internal fun readCommunityDocument(content: String): List<DocumentNode> {
  // Bound the scanned input so a crafted post cannot force an unbounded parse.
  val source = if (documentHtmlStart.containsMatchIn(content)) {
    content
  } else {
    mobilePostMarkdownToHtml(content)
  }
  val root = DocumentBuilder("root")
  val stack = mutableListOf(root)
  // Everything inside a script-like element is dropped until its matching close tag.
  var skipped: String? = null
  // Only the first 200,000 characters are tokenized. A tag cut at that boundary becomes a lone '<'
  // token followed by text.
  documentTokens.findAll(source.take(200_000)).forEach { token ->
    val value = token.value
    if (value.startsWith("<!--")) return@forEach
    val name = documentTagName.find(value)?.groupValues?.get(1)?.lowercase()
    // Only a close tag with the same name ends the skip, and nested opens are not counted. For
    // example, <svg><svg></svg>tail</svg> keeps "tail".
    if (skipped != null) {
      if (value.startsWith("</") && name == skipped) skipped = null
      return@forEach
    }
    if (name == null) {
      // Entities are decoded, and the text goes to the innermost open element.
      stack.last().children += DocumentNode(text = decodeCommunityHtmlEntities(value))
      return@forEach
    }
    if (name == "embed") return@forEach
    if (name in setOf("script", "style", "iframe", "object", "svg", "template")) {
      // A stray close tag with one of these names does not start a skip.
      if (!value.startsWith("</")) skipped = name
      return@forEach
    }
    if (value.startsWith("</")) {
      // Pops every element above the nearest open one with this name and attaches each to the
      // element below it. With the stack root, p, strong, "</p>" gives match 1, so strong is
      // closed into p and p into root. A close tag with no open element (-1) is ignored, and root
      // cannot be popped.
      val match = stack.indexOfLast { it.tag == name }
      if (match > 0) {
        while (stack.size > match) {
          val node = stack.removeAt(stack.lastIndex).node()
          stack.last().children += node
        }
      }
      return@forEach
    }
    // Once the stack holds more than 64 entries, no new element is opened, so deeper text lands in
    // the deepest open element.
    if (name !in documentTags || stack.size > 64) return@forEach
    // Names are lowercased, and when a name repeats, the last value wins. Values are decoded
    // before the checks below.
    val rawAttributes = documentAttributes.findAll(value).associate { match ->
      match.groupValues[1].lowercase() to match.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty()
        .let(::decodeCommunityHtmlEntities)
    }
    // Only the attributes added here survive. A URL is kept only when safeCommunityUrl returns
    // non-null.
    val attributes = buildMap {
      if (name in setOf("img", "video", "source")) safeCommunityUrl(rawAttributes["src"].orEmpty())?.let { put("src", it) }
      if (name == "a") safeCommunityUrl(rawAttributes["href"].orEmpty())?.let { put("href", it) }
      if (name == "video") {
        put("controls", "")
        safeCommunityUrl(rawAttributes["poster"].orEmpty())?.let { put("poster", it) }
      }
      if (name == "img") {
        put("alt", rawAttributes["alt"].orEmpty().take(200))
        // Kept only as integers from 1 to 999,999, so "640" stays while "640px" or "0" is dropped.
        listOf("width", "height").forEach { key ->
          rawAttributes[key]?.toIntOrNull()?.takeIf { it in 1..999_999 }?.let { put(key, it.toString()) }
        }
        if (rawAttributes["data-compact"] == "true") put("data-compact", "true")
      }
      if (name == "mark" && rawAttributes["data-spoiler"] == "true") put("data-spoiler", "true")
      if (name == "ol") rawAttributes["start"]?.toIntOrNull()?.takeIf { it in 0..99_999 }?.let { put("start", it.toString()) }
      if (name in setOf("td", "th")) listOf("colspan", "rowspan").forEach { key ->
        rawAttributes[key]?.toIntOrNull()?.takeIf { it in 1..999 }?.let { put(key, it.toString()) }
      }
      if (name == "figure") {
        // The figure's alt is kept only when the upload marker is present and at most 100
        // characters long.
        rawAttributes["data-mobile-upload"]?.takeIf { it.length <= 100 }?.let {
          put("data-mobile-upload", it)
          rawAttributes["alt"]?.let { alt -> put("alt", alt.take(200)) }
        }
      }
    }
    val child = DocumentBuilder(name, attributes)
    // Void tags and self-closing tags attach at once, while other tags stay open for their
    // content.
    if (name in setOf("br", "hr", "img", "source") || value.endsWith("/>")) stack.last().children += child.node()
    else stack += child
  }
  // Elements still open at the end are closed from innermost outward.
  while (stack.size > 1) {
    val node = stack.removeAt(stack.lastIndex).node()
    stack.last().children += node
  }
  return normalizeNodes(root.children)
}

// Drops source elements and images without a src. A video keeps its own src or takes the src of
// its first source child, loses its children, and is dropped when it has neither.
private fun normalizeNodes(nodes: List<DocumentNode>): List<DocumentNode> = nodes.mapNotNull { node ->
  val children = normalizeNodes(node.children)
  when {
    node.tag == "source" -> null
    node.tag == "img" && node.attributes["src"].isNullOrBlank() -> null
    node.tag == "video" -> {
      // Reads node.children rather than the normalized children, because normalization has already
      // removed the source elements.
      val src = node.attributes["src"] ?: node.children.firstOrNull { it.tag == "source" }?.attributes?.get("src")
      src?.let { node.copy(attributes = node.attributes + ("src" to it), children = emptyList()) }
    }
    else -> node.copy(children = children)
  }
}

/**
 * Concatenates each node's HTML with no separator.
 */
internal fun List<DocumentNode>.documentHtml() = joinToString("") { it.html() }

/**
 * Top-level nodes are joined by newlines, and the result is trimmed.
 */
internal fun List<DocumentNode>.documentText() = joinToString("\n") { it.plain() }.trim()

internal fun List<DocumentNode>.documentImages() = asSequence()
  .flatMap { it.all() }
  .filter { it.tag == "img" }
  .mapNotNull { it.attributes["src"] }
  .toList()

internal fun List<DocumentNode>.documentVideos() = asSequence().flatMap { it.all() }.count { it.tag == "video" }

/**
 * Searches each node and its descendants as listed by all(), and returns the first whose id
 * matches.
 */
internal fun List<DocumentNode>.findDocumentNode(id: Long): DocumentNode? = asSequence().flatMap { it.all() }.firstOrNull { it.id == id }

/**
 * change returns a list, so a matched node can be removed, kept or replaced by several nodes. A
 * matched node's children are not searched, but every non-matching node is recursed into.
 */
internal fun List<DocumentNode>.updateDocumentNode(id: Long, change: (DocumentNode) -> List<DocumentNode>): List<DocumentNode> = flatMap { node ->
  if (node.id == id) change(node) else listOf(node.copy(children = node.children.updateDocumentNode(id, change)))
}

// Maps alias inline tags to one canonical tag.
internal fun canonicalDocumentMark(tag: String) = when (tag) {
  "b" -> "strong"
  "i" -> "em"
  "s", "del" -> "strike"
  else -> tag
}

// Compares marks by canonical tag; a highlight also compares the spoiler flag.
internal fun DocumentMark.matchesFormat(tag: String, attributes: Map<String, String> = emptyMap()) =
  canonicalDocumentMark(this.tag) == canonicalDocumentMark(tag) &&
    (tag != "mark" || (this.attributes["data-spoiler"] == "true") == (attributes["data-spoiler"] == "true"))

/**
 * Text nodes become runs carrying the marks collected so far, outermost first, and br becomes
 * "\n". Block elements add no mark, so <p>a<strong>b</strong></p> gives ("a", []) and ("b",
 * [strong]).
 */
internal fun documentRuns(nodes: List<DocumentNode>, marks: List<DocumentMark> = emptyList()): List<DocumentRun> =
  nodes.flatMap { node ->
    when {
      node.tag.isEmpty() -> listOf(DocumentRun(node.text, marks))
      node.tag == "br" -> listOf(DocumentRun("\n", marks))
      node.tag in documentInlineTags ->
        documentRuns(
          node.children,
          marks + DocumentMark(canonicalDocumentMark(node.tag), node.attributes, node.id),
        )
      else -> documentRuns(node.children, marks)
    }
  }

// Rebuilds inline nodes from runs; consecutive runs that share the mark at this depth nest under
// one element.
private fun List<DocumentRun>.runNodesBuild(start: Int): List<DocumentNode> {
  val nodes = mutableListOf<DocumentNode>()
  var index = 0
  while (index < size) {
    val run = this[index]
    // A run with no mark at this depth is emitted as text, with each "\n" turned back into a br.
    val mark = run.marks.getOrNull(start)
    if (mark == null) {
      run.text.split('\n').forEachIndexed { lineIndex, line ->
        if (lineIndex > 0) nodes += DocumentNode("br")
        if (line.isNotEmpty()) nodes += DocumentNode(text = line)
      }
      index++
      continue
    }
    var end = index + 1
    // Neighbouring runs are grouped while their mark at this depth is equal (==). For example,
    // [a:strong], [b:strong,em], [c] builds strong(a, em(b)) followed by c.
    while (end < size && this[end].marks.getOrNull(start) == mark) end++
    nodes += DocumentNode(mark.tag, attributes = mark.attributes, id = mark.identity, children = subList(index, end).runNodesBuild(start + 1))
    index = end
  }
  return nodes
}

internal fun List<DocumentRun>.runNodes(): List<DocumentNode> = runNodesBuild(0)

// Extracts the runs' text between two character offsets, keeping each run's marks.
internal fun sliceDocumentRuns(runs: List<DocumentRun>, start: Int, end: Int): List<DocumentRun> {
  // offset is the text length of all earlier runs. For runs "ab" and "cd" with start 1 and end 3,
  // the result is "b" and "c".
  var offset = 0
  return runs.mapNotNull { run ->
    val from = (start - offset).coerceIn(0, run.text.length)
    val until = (end - offset).coerceIn(0, run.text.length)
    offset += run.text.length
    if (from >= until) null
    else run.copy(text = run.text.substring(from, until))
  }
}

// Replaces only the changed span between the common prefix and suffix of the old and new text.
// The inserted span carries [marks] when given, otherwise the marks of the run around its start.
internal fun editDocumentRuns(
  runs: List<DocumentRun>,
  next: String,
  marks: List<DocumentMark>? = null,
): List<DocumentRun> {
  val previous = runs.joinToString("") { it.text }
  val prefix = previous.commonPrefixWith(next).length
  // The suffix is measured only past the prefix so the two never overlap. For example, "aa" to
  // "aaa" gives prefix 2, suffix 0 and middle "a".
  val suffix = previous.drop(prefix).commonSuffixWith(next.drop(prefix)).length
  // The slice from prefix-1 to prefix+1 makes the inserted text take the marks of the character
  // just before the change. For "cat" to "cart", the prefix is 2, the suffix is 1, and "r" takes
  // the marks of "a".
  val inserted = marks ?: sliceDocumentRuns(runs, (prefix - 1).coerceAtLeast(0), (prefix + 1).coerceAtMost(previous.length)).firstOrNull()?.marks.orEmpty()
  val middle = next.substring(prefix, next.length - suffix)
  return sliceDocumentRuns(runs, 0, prefix) +
    listOf(DocumentRun(middle, inserted)).filter { it.text.isNotEmpty() } +
    sliceDocumentRuns(runs, previous.length - suffix, previous.length)
}

// Toggle one format over a selection range; when every affected character already has the mark,
// the toggle removes it, otherwise it applies. A null mark clears all marks in the range.
internal fun formatDocumentRuns(
  runs: List<DocumentRun>,
  start: Int,
  end: Int,
  mark: DocumentMark?,
): List<DocumentRun> {
  val total = runs.sumOf { it.text.length }
  val selection = sliceDocumentRuns(runs, start, end)
  // An empty selection never removes, so toggling with no selected text applies nothing.
  val remove = mark != null && selection.isNotEmpty() && selection.all { run ->
    run.marks.any { it.matchesFormat(mark.tag, mark.attributes) }
  }
  // Matching marks are filtered out and the new mark is appended last. Reapplying a mark therefore
  // moves it to the innermost position in runNodes.
  return sliceDocumentRuns(runs, 0, start) +
    selection.map { run ->
      run.copy(
        marks = if (mark == null) emptyList() else run.marks.filterNot { it.matchesFormat(mark.tag, mark.attributes) } + if (remove) emptyList() else listOf(mark),
      )
    } +
    sliceDocumentRuns(runs, end, total)
}

// The same document helpers in the call form the editor, the drafts and the work panel use.
@JvmName("documentHtmlOf") internal fun documentHtml(nodes: List<DocumentNode>) = nodes.documentHtml()
@JvmName("documentTextOf") internal fun documentText(nodes: List<DocumentNode>) = nodes.documentText()
@JvmName("documentImagesOf") internal fun documentImages(nodes: List<DocumentNode>) = nodes.documentImages()
@JvmName("findDocumentNodeIn") internal fun findDocumentNode(nodes: List<DocumentNode>, id: Long) = nodes.findDocumentNode(id)
@JvmName("updateDocumentNodeIn") internal fun updateDocumentNode(nodes: List<DocumentNode>, id: Long, change: (DocumentNode) -> List<DocumentNode>) = nodes.updateDocumentNode(id, change)
@JvmName("documentRunsOf") internal fun List<DocumentNode>.documentRuns(marks: List<DocumentMark> = emptyList()) = documentRuns(this, marks)
@JvmName("sliceDocumentRunsOf") internal fun List<DocumentRun>.sliceDocumentRuns(start: Int, end: Int) = sliceDocumentRuns(this, start, end)
@JvmName("formatDocumentRunsOf") internal fun List<DocumentRun>.formatDocumentRuns(start: Int, end: Int, mark: DocumentMark?) = formatDocumentRuns(this, start, end, mark)

// The editor edits blocks: text and inline elements standing at the top level are gathered into
// paragraphs, and blank text between blocks is dropped.
internal fun List<DocumentNode>.editorDocumentNodes(): List<DocumentNode> {
  val blocks = mutableListOf<DocumentNode>()
  var inline = mutableListOf<DocumentNode>()
  fun flush() {
    // A group is kept when it has an element such as br, or non-blank text. For example, "\n  "
    // between two blocks is dropped.
    if (inline.any { it.tag.isNotEmpty() || it.text.isNotBlank() }) blocks += DocumentNode("p", children = inline)
    inline = mutableListOf()
  }
  forEach { node ->
    if (node.tag.isEmpty() || node.tag == "br" || node.tag in documentInlineTags) inline += node
    else { flush(); blocks += node }
  }
  flush()
  return blocks
}
