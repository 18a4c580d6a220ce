/*
 * Describes what is reported; construction throws IllegalArgumentException when the id or display
 * title is blank.
 */
package com.obrivex.android.platform

data class ContentReportTarget(
    val type: ContentReportTargetType,
    val id: String,
    val displayTitle: String,
    val contextDescription: String? = null,
    val detailPrefix: String? = null,
) {
    init {
        require(id.isNotBlank()) { "举报目标 ID 不能为空" }
        require(displayTitle.isNotBlank()) { "举报目标摘要不能为空" }
    }
}
