/*
 * Supports the mobile post composer with four jobs: labels for post types, a read-only preview of
 * a draft, link checking and HTML escaping, and a small Markdown-to-HTML converter. For the
 * preview, the draft is turned into HTML and parsed back into document nodes. Any node that refers
 * to a local upload then has its children swapped for a media preview, an optional caption and a
 * status line. For the converter, each line becomes one HTML block, and inline markup runs through
 * markdownInline. markdownInline calls postEscape on all text and calls safeCommunityUrl before it
 * writes any link.
 */
package com.obrivex.android.ui

import com.obrivex.android.persistence.FS
import com.obrivex.android.persistence.appDataDir
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.platform.attachmentLabel
import com.obrivex.android.platform.isAttachment
import io.ktor.http.Url
import okio.Path
import okio.Path.Companion.toPath

internal fun composerPostTypeLabel(
    type: CommunityPostType,
    draft: MobilePostDraft,
    work: WorkCommunity?,
): String = when (type) {
    // `&&` binds tighter than `||`, so the official label applies either when formalType says so
    // or when the given work is the draft's app and may publish updates.
    CommunityPostType.GUIDE -> if (
        draft.formalType == "OFFICIAL_GUIDE" || work?.id == draft.appId && work.canPublishUpdate
    ) {
        "官方攻略"
    } else {
        "攻略"
    }
    // Only the exact value "FORMAL_RELEASE" gives the formal label; any other formalType,
    // including null, gives the preview label.
    CommunityPostType.UPDATE -> if (draft.formalType == "FORMAL_RELEASE") {
        "正式更新"
    } else {
        "更新预告"
    }
    else -> type.label
}

internal const val MOBILE_POST_TEXT_LIMIT: Int = 50_000

internal const val POST_HTML_LIMIT: Int = 200_000

internal fun MobilePostDraft.previewNodes(
    mediaStatus: Map<String, String> = emptyMap(),
): List<DocumentNode> {
    // Indexing by id makes each upload lookup direct; if two attachments share an id, the last one
    // wins.
    val attachments = attachments.associateBy { it.id }
    return readCommunityDocument(documentDraft().html()).map { node ->
        node.resolveDocumentMedia(attachments, mediaStatus)
    }
}

// Replaces nodes pointing at a local upload with a preview of the media, its caption and its upload status.
private fun DocumentNode.resolveDocumentMedia(
    attachments: Map<String, PostAttachment>,
    mediaStatus: Map<String, String>,
): DocumentNode {
    // A node without the upload attribute is kept as it is and its children are resolved
    // recursively, so nested uploads are still found. A node with the attribute has its children
    // replaced rather than searched.
    val id = attributes["data-mobile-upload"] ?: return copy(
        children = children.map { it.resolveDocumentMedia(attachments, mediaStatus) },
    )
    val attachment = attachments[id]
    // The node's own alt attribute wins over the attachment caption, even when alt is empty.
    val captionSource = attributes["alt"] ?: attachment?.caption.orEmpty()
    // This stays null when the id matches no attachment or when the file path is blank.
    val mediaNode = attachment
        ?.takeIf { it.file.path.isNotBlank() }
        ?.let { item ->
            val file = item.file
            if (file.isAttachment()) {
                DocumentNode(
                    tag = "p",
                    children = listOf(
                        DocumentNode(
                            text = "${file.attachmentLabel().removeSuffix("· 下载")}· 上传后可下载",
                        ),
                    ),
                )
            } else {
                DocumentNode(
                    tag = if (file.mime.startsWith("image/")) "img" else "video",
                    attributes = buildMap {
                        put("src", file.path)
                        put("alt", captionSource)
                        // Both dimensions are written only when both are positive; a 0×720 file
                        // gets neither.
                        if (file.width > 0 && file.height > 0) {
                            put("width", file.width.toString())
                            put("height", file.height.toString())
                        }
                    },
                )
            }
        }
    val status = if (mediaNode == null) {
        "本机附件不可用，请返回编辑页重新添加"
    } else {
        // Caller-supplied status for this id takes precedence over the default pending message.
        mediaStatus[id] ?: "本机预览 · 附件尚未处理完成，请返回编辑页继续上传"
    }
    // The node keeps its own tag and attributes. Its children become the media, then a figcaption
    // if the caption is not blank, then the status paragraph.
    return copy(
        children = listOfNotNull(
            mediaNode,
            captionSource.takeIf { it.isNotBlank() }?.let { caption ->
                DocumentNode(
                    tag = "figcaption",
                    children = listOf(DocumentNode(text = caption)),
                )
            },
            DocumentNode(tag = "p", children = listOf(DocumentNode(text = status))),
        ),
    )
}

internal fun safeCommunityUrl(raw: String): String? {
    val candidate = raw.trim()
    // The check runs after trimming, so inner whitespace, backslashes, quotes and angle brackets
    // reject the URL, while leading or trailing spaces do not.
    if (candidate.any { item -> item.isWhitespace() || item in "\\\"'<>" }) return null
    // A root-relative path such as "/post/1" is joined to the default web origin. A path starting
    // with "//" is protocol-relative and falls through to parsing instead.
    if (candidate.startsWith("/") && !candidate.startsWith("//")) {
        return "${DEFAULT_WEB_ORIGIN.trimEnd('/')}$candidate"
    }
    // A parse failure gives null; only https URLs with a host and no user or password pass.
    return runCatching { Url(candidate) }.getOrNull()
        ?.takeIf {
            it.protocol.name == "https" &&
                it.host.isNotBlank() &&
                it.user == null &&
                it.password == null
        }
        ?.toString()
}

/**
 * The ampersand is replaced first so that the entities added by later replacements are not escaped
 * a second time.
 */
internal fun postEscape(value: String): String =
    value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

internal fun mobilePostMarkdownToHtml(text: String): String {
    // Without this, "".lines() would give one empty line and produce "<p><br></p>".
    if (text.isEmpty()) return ""
    return text
        .lines()
        .joinToString(separator = "") { line ->
            when {
                // Each line becomes its own block, and lines are joined with no separator.
                // Consecutive "- " lines each get a separate ul rather than sharing one list.
                line.startsWith("## ") -> "<h2>${markdownInline(line.drop(3))}</h2>"
                line.startsWith("> ") -> "<blockquote>${markdownInline(line.drop(2))}</blockquote>"
                line.startsWith("- ") -> "<ul><li>${markdownInline(line.drop(2))}</li></ul>"
                else -> {
                    // A blank or whitespace-only line becomes a paragraph holding a line break.
                    val inline = markdownInline(line)
                    "<p>${inline.ifBlank { "<br>" }}</p>"
                }
            }
        }
}

private fun markdownInline(value: String): String = buildString {
    var cursor = 0
    // The three alternatives are bold, code span and link; none can nest or span a newline.
    val pattern = Regex("""\*\*([^*\n]+)\*\*|`([^`\n]+)`|\[([^]\n]+)]\(([^)\n]+)\)""")
    for (match in pattern.findAll(value)) {
        // Text between matches is escaped on its own, so only recognised markup emits tags.
        append(postEscape(value.substring(cursor, match.range.first)))
        when {
            match.groupValues[1].isNotEmpty() ->
                append("<strong>${postEscape(match.groupValues[1])}</strong>")
            match.groupValues[2].isNotEmpty() ->
                append("<code>${postEscape(match.groupValues[2])}</code>")
            else -> {
                // Group 3 is the link text and group 4 the target. When safeCommunityUrl rejects
                // the target, the whole match is written as escaped plain text.
                val href = safeCommunityUrl(match.groupValues[4])
                if (href != null) {
                    append("<a href=\"${postEscape(href)}\">${postEscape(match.groupValues[3])}</a>")
                } else {
                    append(postEscape(match.value))
                }
            }
        }
        cursor = match.range.last + 1
    }
    append(postEscape(value.substring(cursor)))
}
