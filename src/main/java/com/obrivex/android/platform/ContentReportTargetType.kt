/*
 * Lists the kinds of content a report can target. Each constant pairs a wire value identical to
 * its own name with a Chinese display label.
 */
package com.obrivex.android.platform

enum class ContentReportTargetType(val wireValue: String, val displayName: String) {
    USER("USER", "用户"),
    WORK("WORK", "作品"),
    WORK_COMMENT("WORK_COMMENT", "作品评论"),
    COMMUNITY_POST("COMMUNITY_POST", "帖子"),
    COMMUNITY_COMMENT("COMMUNITY_COMMENT", "帖子评论")
}
