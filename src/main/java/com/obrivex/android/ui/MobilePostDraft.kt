/*
 * Holds an editable community post draft as an immutable data class and derives its HTML,
 * submission payload and validation message from it. html() appends the rendered markdown text and
 * uploaded non-inline attachments to originalHtml, and payload() and validation() both start from
 * that combined document. documentDraft() moves text and pending attachments into originalHtml,
 * marks every attachment inline and leaves an upload placeholder for unfinished ones.
 * activeAttachments() then keeps inline attachments only while their placeholder survives in the
 * document.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostPayload
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.isAttachment
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random

internal data class MobilePostDraft(
    val localId: String = "${nowEpochMillis()}-${Random.nextInt(100_000, 999_999)}",
    val remoteId: String = "",
    val title: String = "",
    val text: String = "",
    val tags: String = "",
    val appId: String = "",
    val workName: String = "",
    val postType: CommunityPostType = CommunityPostType.DISCUSSION,
    val exchangeSection: String = "PLAYER",
    val attachments: List<PostAttachment> = emptyList(),
    val originalHtml: String = "",
    val lockedDestination: Boolean = false,
    val formalType: String = "",
    val expectedContentRevision: Long? = null,
    val excerpt: String = "",
    val coverUrl: String = "",
    val submissionKey: String = "post-${nowEpochMillis()}-${Random.nextInt(100000, 999999)}",
    val pendingSubmission: String = "",
    val pendingTagInput: String = "",
    val visibility: String = "public",
    val updatedAt: Long = nowEpochMillis()
) {
    /**
     * Splits on both ASCII and full-width commas, trims, drops one leading '#' and removes blanks
     * and duplicates, so "#a, b，a," gives ["a", "b"].
     */
    val parsedTags: List<String> get() = tags.split(',', '，').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()
    /**
     * Counts a draft as non-empty if any typed field, any live attachment or any text, image or
     * video in originalHtml is present.
     */
    val hasContent: Boolean get() = pendingSubmission.isNotBlank() || pendingTagInput.isNotBlank() || title.isNotBlank() || text.isNotBlank() || tags.isNotBlank() || excerpt.isNotBlank() || activeAttachments().isNotEmpty() || readCommunityDocument(originalHtml).documentText().isNotBlank() || readCommunityDocument(originalHtml).documentImages().isNotEmpty() || readCommunityDocument(originalHtml).documentVideos() > 0

    fun documentDraft(): MobilePostDraft {
        // Only attachments that are not inline and have no URL get a placeholder figure keyed by
        // their id; uploaded ones are already rendered by html().
        val nextHtml = html() + attachments
            .filterNot { it.inline || it.url.isNotBlank() }
            .joinToString("") { attachment ->
                DocumentNode(
                    "figure",
                    attributes = mapOf("data-mobile-upload" to attachment.id),
                    children = listOf(DocumentNode("p", children = listOf(DocumentNode(text = "图片或视频等待上传…"))))
                ).html()
            }
        // Text is cleared and every attachment is marked inline because html() now lives in
        // originalHtml; otherwise the body and uploaded media would be appended a second time.
        return copy(
            text = "",
            originalHtml = nextHtml,
            attachments = attachments.map { it.copy(inline = true) }
        )
    }

    // Inline attachments only stay active while their upload placeholder is still in the document.
    fun activeAttachments(): List<PostAttachment> {
        // Collects the placeholder ids from every node in the document tree.
        val live = readCommunityDocument(originalHtml).flatMap { it.all().toList() }.mapNotNull { it.attributes["data-mobile-upload"] }.toSet()
        return attachments.filterNot { it.inline && it.id !in live }
    }

    fun html(): String {
        val body = mobilePostMarkdownToHtml(text)
        val attached = attachments.filter { !it.inline && it.url.isNotBlank() }.joinToString("") {
            // An attachment whose URL fails safeCommunityUrl contributes nothing, not even its
            // caption.
            val url = safeCommunityUrl(it.url) ?: return@joinToString ""
            // Chooses an uploaded-file node, an image paragraph for image MIME types, or a video
            // element for everything else.
            val part = if (it.file.isAttachment()) communityUploadedNode(it.file, url, it.caption).html()
                else if (it.file.mime.startsWith("image/")) "<p><img src=\"${postEscape(url)}\" alt=\"${postEscape(it.caption)}\"></p>" else "<video src=\"${postEscape(url)}\" controls preload=\"metadata\"></video>"
            part + if (it.caption.isNotBlank()) "<p>${postEscape(it.caption)}</p>" else ""
        }
        return originalHtml + body + attached
    }

    fun payload(): CommunityPostPayload {
        val doc = html(); val plain = plainText(doc); val images = readCommunityDocument(doc).documentImages()
        // The excerpt falls back to the first 220 plain characters, then the title; a cover is
        // kept only if it is one of the document's images; the section is forced to PLAYER
        // whenever appId is set.
        return CommunityPostPayload(title.trim(), doc, excerpt.trim().ifBlank { plain.take(220).ifBlank { title.trim() } }, parsedTags, coverUrl.takeIf { it in images } ?: images.firstOrNull().orEmpty(), appId, postType, expectedContentRevision, if (appId.isBlank()) exchangeSection else "PLAYER")
    }

    fun validation(forDraft: Boolean = false): String? {
        val doc = html(); val plain = plainText(doc); val nodes = readCommunityDocument(doc); val images = nodes.documentImages(); val videos = nodes.documentVideos(); val official = formalType in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE")
        // The first matching check wins, so order decides which message appears; forDraft skips
        // only the required-content checks, never the limits.
        return when {
            title.length > 180 -> "标题最多 180 字"
            excerpt.length > 420 -> "摘要最多 420 字"
            !forDraft && title.isBlank() -> "请填写标题"
            official && videos > 0 -> "官方攻略和正式更新不支持视频"
            // Plain text may reach 20,000 characters for a GUIDE and 8,000 for any other official
            // type.
            official && plain.length > if (postType == CommunityPostType.GUIDE) 20_000 else 8_000 -> "正式正文超出长度限制"
            !forDraft && official && plain.isBlank() && images.isEmpty() -> "请填写文字或上传至少一张正文图片"
            !forDraft && !official && plain.length < 10 && images.isEmpty() && videos == 0 -> "正文至少写 10 个字，或添加正文图片、视频"
            images.size > 9 -> "一篇帖子最多添加 9 张图片，请移除多余图片"
            text.length > MOBILE_POST_TEXT_LIMIT || plain.length > MOBILE_POST_TEXT_LIMIT || doc.length > POST_HTML_LIMIT -> "正文超出长度限制，请精简内容"
            parsedTags.size > 5 || parsedTags.any { it.length > 40 } -> "最多 5 个话题，每个不超过 40 字"
            appId.isBlank() && postType in setOf(CommunityPostType.GUIDE, CommunityPostType.UPDATE) -> "攻略和更新需要选择作品社区"
            // Any placeholder still in the document, or any live attachment without a URL, blocks
            // submission.
            nodes.flatMap { it.all().toList() }.any { "data-mobile-upload" in it.attributes } || activeAttachments().any { it.url.isBlank() } -> "请等待媒体处理完成，或重试、移除未完成的附件"
            activeAttachments().any { safeCommunityUrl(it.url) == null } -> "附件地址已失效，请重新添加"
            else -> null
        }
    }

    private fun plainText(html: String) = readCommunityDocument(html).documentText()

}
