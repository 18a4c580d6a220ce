/*
 * Validates in init, throwing IllegalArgumentException for a blank key or target id, a reason not
 * allowed for the target type, or a rejected detail.
 */
package com.obrivex.android.platform

data class ContentReportRequest(
    val requestKey: String,
    val targetType: ContentReportTargetType,
    val targetId: String,
    val reason: ContentReportReason,
    val detail: String?,
) {
    init {
        require(requestKey.isNotBlank()) { "举报幂等键不能为空" }
        require(targetId.isNotBlank()) { "举报目标 ID 不能为空" }
        require(targetType in reason.availableTargets) { "举报原因不适用于当前目标" }
        require(contentReportDetailError(reason, detail) == null) {
            contentReportDetailError(reason, detail).orEmpty()
        }
    }
}
