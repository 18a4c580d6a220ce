/*
 * Converts a small Markdown subset to HTML one line at a time. toHtml keeps three pieces of state
 * between lines: an open list tag, a code-fence flag, and paragraph lines still waiting to be
 * written. Any block that ends a paragraph or list first calls flush. The inline function rewrites
 * each line's escaped text into code, image, link, bold and italic tags.
 */
package com.obrivex.android.ui

/**
 * A small Markdown-to-HTML converter for the document viewer (MarkdownStringViewer): headings,
 * paragraphs, lists, quotes, fenced code, rules, and inline code, bold, italic, links and images.
 * Text is HTML-escaped first.
 */
object MiniMarkdown {
    fun toHtml(md: String): String {
        val out = StringBuilder()
        var list: String? = null
        var code = false
        val paragraph = mutableListOf<String>()
        // Writes the waiting lines as one paragraph joined by <br>, then closes any open list.
        // Because every block boundary calls it, paragraphs and lists never nest.
        fun flush() {
            if (paragraph.isNotEmpty()) out.append("<p>").append(paragraph.joinToString("<br>") { inline(it) }).append("</p>")
            paragraph.clear()
            list?.let { out.append("</$it>") }
            list = null
        }
        for (line in md.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("```")) {
                if (!code) flush()
                out.append(if (code) "</code></pre>" else "<pre><code>")
                code = !code
                continue
            }
            if (code) { out.append(escape(line)).append('\n'); continue }
            val heading = Regex("^(#{1,6})\\s+(.*)$").find(trimmed)
            val item = Regex("^([-*+]|\\d+\\.)\\s+(.*)$").find(trimmed)
            when {
                trimmed.isEmpty() -> flush()
                heading != null -> { flush(); val n = heading.groupValues[1].length; out.append("<h$n>${inline(heading.groupValues[2])}</h$n>") }
                Regex("^(-{3,}|\\*{3,}|_{3,})$").matches(trimmed) -> { flush(); out.append("<hr>") }
                trimmed.startsWith(">") -> { flush(); out.append("<blockquote>${inline(trimmed.removePrefix(">").trim())}</blockquote>") }
                item != null -> {
                    val tag = if (item.groupValues[1].first().isDigit()) "ol" else "ul"
                    // A new list opens when text came before it or when the marker kind changes.
                    // For example, "1. a" after "- b" closes the ul and opens an ol.
                    if (paragraph.isNotEmpty() || list != tag) { flush(); out.append("<$tag>"); list = tag }
                    out.append("<li>${inline(item.groupValues[2])}</li>")
                }
                else -> { if (list != null) flush(); paragraph += trimmed }
            }
        }
        // A fence left open at the end is closed, so the output stays balanced.
        if (code) out.append("</code></pre>")
        flush()
        return out.toString()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Escaping runs first, so the tags added afterwards are the only raw HTML. Images are replaced
     * before links, so "![a](b)" is not turned into a link.
     */
    private fun inline(text: String): String = escape(text)
        .replace(Regex("`([^`]+)`"), "<code>$1</code>")
        .replace(Regex("!\\[([^\\]]*)]\\(([^)\\s]+)\\)"), "<img alt=\"$1\" src=\"$2\">")
        .replace(Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)"), "<a href=\"$2\">$1</a>")
        .replace(Regex("\\*\\*([^*]+)\\*\\*"), "<strong>$1</strong>")
        .replace(Regex("\\*([^*]+)\\*"), "<em>$1</em>")
}
