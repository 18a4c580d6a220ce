package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageSendResult
import com.obrivex.android.runtime.AppRuntime

internal suspend fun sendDirectMessageAttempt(
    localMessage: DirectMessage,
    rt: AppRuntime,
    recipientId: String,
    requestKey: String,
    sessionGeneration: Long,
    model: AppViewModel,
): DirectMessageSendResult {
    // The upload finishes before sending, so its id travels with the message; null when there is
    // no local attachment.
    val attachmentId = localMessage.localAttachment?.let { localAttachment ->
        rt.api.uploadDirectMessageAttachment(
            localAttachment,
            localMessage.attachmentAssetId,
            { assetId: String ->
                // Only touch the thread if it still belongs to this session and recipient
                if (sessionGeneration == model.directSessionGeneration && model._directChatTarget.value?.peer?.userId == recipientId) {
                    // Only the entry with this requestKey gets the asset id; all other messages stay
                    // unchanged.
                    model._directThread.value = model._directThread.value.map { message ->
                        if (message.requestKey == requestKey) message.copy(attachmentAssetId = assetId) else message
                    }
                }
            },
        )
    }
    // A message without an attachment sends an empty string as the attachment id.
    return rt.api.sendDirectMessage(
        recipientId,
        localMessage.content,
        requestKey,
        attachmentId ?: "",
    )
}
