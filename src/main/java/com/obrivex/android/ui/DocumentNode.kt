/*
 * Holds a tree in which an empty tag marks a text leaf. The tree renders to HTML, with text and
 * attribute values passed through postEscape, or to plain text, and it can be walked depth-first.
 */
package com.obrivex.android.ui

import kotlin.random.Random

internal data class DocumentNode(val tag: String = "", val text: String = "", val attributes: Map<String, String> = emptyMap(), val children: List<DocumentNode> = emptyList(), val id: Long = Random.nextLong()) {
    fun html(): String = when {
        tag.isEmpty() -> postEscape(text)
        else -> {
            val rendered = attributes.entries.joinToString("") { (key, value) -> """ $key="${postEscape(value)}"""" }
            // Because img, br and hr are written as void tags, any children they hold are dropped.
            if (tag in setOf("img", "br", "hr")) "<$tag$rendered>" else "<$tag$rendered>${children.joinToString("") { it.html() }}</$tag>"
        }
    }
    fun plain(): String = when { tag.isEmpty() -> text; tag == "br" -> "\n"; else -> children.joinToString("") { it.plain() } }
    /**
     * This is a pre-order walk, so each node comes before its children.
     */
    fun all(): Sequence<DocumentNode> = sequence { yield(this@DocumentNode); children.forEach { yieldAll(it.all()) } }
}
