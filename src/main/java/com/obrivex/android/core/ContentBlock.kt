/*
 * A content block is either text or a base64 image, and textValue yields text only for Text
 * blocks.
 */
package com.obrivex.android.core

/**
 * 多模态内容块 — 文本或图片
 */
sealed class ContentBlock {
    data class Text(val text: String) : ContentBlock()
    data class Image(val mediaType: String, val base64: String) : ContentBlock()

    val textValue: String? get() = (this as? Text)?.text
}
