/*
 * Builds the document node for an uploaded community file. Attachments become a paragraph holding
 * a link labeled by the file, images become img and other media become video.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityMediaFile
import com.obrivex.android.platform.attachmentLabel
import com.obrivex.android.platform.isAttachment

/** 将上传成功的附件转成文档节点；地址须先通过 safeCommunityUrl 校验。 */
internal fun communityUploadedNode(
    file: CommunityMediaFile,
    url: String,
    caption: String = "",
): DocumentNode {
    // An unsafe URL throws IllegalArgumentException before any node is built.
    require(safeCommunityUrl(url) != null) { "附件地址无效" }
    if (file.isAttachment()) {
        return DocumentNode("p", children = listOf(DocumentNode(
            tag = "a",
            attributes = mapOf("href" to url),
            children = listOf(DocumentNode(text = file.attachmentLabel())),
        )))
    }
    val isImage = file.mime.startsWith("image/")
    return DocumentNode(
        tag = if (isImage) "img" else "video",
        attributes = mapOf("src" to url, "alt" to caption) + if (file.width > 0 && file.height > 0)
            mapOf("width" to file.width.toString(), "height" to file.height.toString()) else emptyMap(),
    )
}
