/*
 * Builds report targets from direct messages and validates a chosen reason and detail;
 * canSubmitContentReport applies the same reason-target and detail checks that
 * ContentReportRequest enforces on construction, so it can gate submission without throwing.
 */
package com.obrivex.android.platform

// Only a synced, non-recalled message sent by the peer can lead to a user report.
fun directMessageUserReportTarget(
    message: com.obrivex.android.platform.DirectMessage,
    peer: com.obrivex.android.platform.DirectMessagePeer,
): ContentReportTarget? {
    // A blank id or sender, a sender other than the peer, a message not Synced, or a recalled
    // message yields null; the target is the sender's user id, not the message id.
    if (
        message.id.isBlank() ||
        message.senderId.isBlank() ||
        message.senderId != peer.userId ||
        message.localState != com.obrivex.android.platform.DirectMessageLocalState.Synced ||
        message.isRecalled
    ) return null

    return ContentReportTarget(
        type = ContentReportTargetType.USER,
        id = message.senderId,
        displayTitle = peer.nickname.ifBlank { "用户 ${peer.userId}" },
        contextDescription = "举报对象是这位私信用户。你可以在补充说明中填写相关消息和发生时间，消息内容不会自动附加。",
    )
}

fun contentReportReasonsFor(targetType: ContentReportTargetType): List<ContentReportReason> =
    ContentReportReason.entries.filter { targetType in it.availableTargets }

fun contentReportDetailError(reason: ContentReportReason, rawDetail: String?): String? {
    val detail = rawDetail?.trim().orEmpty()
    return when {
        // Length is counted after trimming, so 1001 characters fail even when a detail is
        // optional.
        detail.length > 1000 -> "补充说明不能超过 1000 字"
        reason.detailRequired && detail.isBlank() -> "请填写补充说明"
        else -> null
    }
}

fun canSubmitContentReport(
    targetType: ContentReportTargetType,
    reason: ContentReportReason?,
    detail: String?,
): Boolean = reason != null &&
    targetType in reason.availableTargets &&
    contentReportDetailError(reason, detail) == null
