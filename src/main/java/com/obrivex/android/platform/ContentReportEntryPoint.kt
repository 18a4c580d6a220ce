/*
 * Lists the places in the UI where a content report can start. Each entry is tied to the kind of
 * target being reported and has a placement label. In every entry, explicitEntryRequired and
 * longPressShortcut are opposites. The user profile, work detail and post detail entries need an
 * explicit entry. The work feed and the two comment entries are long-press shortcuts.
 */
package com.obrivex.android.platform

enum class ContentReportEntryPoint(
    val targetType: ContentReportTargetType,
    val placement: String,
    val explicitEntryRequired: Boolean,
    val longPressShortcut: Boolean
) {
    USER_PROFILE_FOLLOW_ACTIONS(
        targetType = ContentReportTargetType.USER,
        placement = "用户页关注按钮旁",
        explicitEntryRequired = true,
        longPressShortcut = false
    ),
    WORK_DETAIL_BELOW_COMMENTS(
        targetType = ContentReportTargetType.WORK,
        placement = "作品详情页查看与参与评论下方",
        explicitEntryRequired = true,
        longPressShortcut = false
    ),
    /**
     * Long-press route for works. WORK_DETAIL_BELOW_COMMENTS is the explicit route for the same
     * target type.
     */
    WORK_FEED_LONG_PRESS(
        targetType = ContentReportTargetType.WORK,
        placement = "作品流长按",
        explicitEntryRequired = false,
        longPressShortcut = true
    ),
    COMMUNITY_POST_NEXT_TO_FAVORITE(
        targetType = ContentReportTargetType.COMMUNITY_POST,
        placement = "帖子详情收藏按钮旁",
        explicitEntryRequired = true,
        longPressShortcut = false
    ),
    WORK_COMMENT_LONG_PRESS(
        targetType = ContentReportTargetType.WORK_COMMENT,
        placement = "作品评论长按",
        explicitEntryRequired = false,
        longPressShortcut = true
    ),
    COMMUNITY_COMMENT_LONG_PRESS(
        targetType = ContentReportTargetType.COMMUNITY_COMMENT,
        placement = "帖子评论长按",
        explicitEntryRequired = false,
        longPressShortcut = true
    )
}
