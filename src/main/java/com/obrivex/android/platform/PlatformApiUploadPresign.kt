/*
 * Asks the server to presign an upload, sending the file's name, MIME type, size and a purpose
 * label.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun PlatformApi.presignUpload(
    file: CommunityMediaFile,
    workPurpose: String?,
    privateMessage: Boolean,
): GwResponse {
    // A given workPurpose is used as is; otherwise the first true branch decides, so in a private
    // message even an image becomes MESSAGE_ATTACHMENT.
    val purpose = workPurpose ?: when {
        privateMessage -> "MESSAGE_ATTACHMENT"
        file.isAttachment() -> "POST_ATTACHMENT"
        // Any other MIME type that is not an attachment, not just video, falls through to
        // POST_VIDEO.
        file.mime.startsWith("image/") -> "POST_IMAGE"
        else -> "POST_VIDEO"
    }
    return authPost(
        "/api/assets/presign", JsonValue.obj(
            mapOf(
                "filename" to JsonValue.str(file.name),
                "contentType" to JsonValue.str(file.mime),
                "sizeBytes" to JsonValue.int(file.size),
                "purpose" to JsonValue.str(purpose),
            ),
        ),
    )
}
