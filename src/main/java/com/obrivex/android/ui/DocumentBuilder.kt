package com.obrivex.android.ui

/**
 * Collects child nodes under a fixed tag and attributes. node() copies the children into a
 * DocumentNode, so later additions don't change nodes already built.
 */
internal class DocumentBuilder(val tag: String, val attributes: Map<String, String> = emptyMap()) {
    val children = mutableListOf<DocumentNode>()
    fun node() = DocumentNode(tag, attributes = attributes, children = children.toList())
}
