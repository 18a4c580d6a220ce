/*
 * Lists the report reasons, each with a wire code, a display name, the target types it applies to
 * and whether a detail is required. contentReportReasonsFor filters these by availableTargets.
 * Both canSubmitContentReport and ContentReportRequest reject a reason whose set lacks the target
 * type, so these sets decide what can be reported where.
 */
package com.obrivex.android.platform

enum class ContentReportReason(
    val code: String,
    val displayName: String,
    val availableTargets: Set<ContentReportTargetType>,
    val detailRequired: Boolean = false,
) {
    /**
     * Using entries.toSet() makes the reason apply to every target type, including any added
     * later; filtering keeps this declaration order, so WORK gets 11 reasons in the order written
     * here.
     */
    PORNOGRAPHY_VULGAR("PORNOGRAPHY_VULGAR", "色情低俗", ContentReportTargetType.entries.toSet()),
    ILLEGAL_HARMFUL("ILLEGAL_HARMFUL", "违法违规或有害信息", ContentReportTargetType.entries.toSet()),
    VIOLENCE_EXTREMISM(
        "VIOLENCE_EXTREMISM",
        "暴力恐怖或极端内容",
        setOf(
            ContentReportTargetType.WORK,
            ContentReportTargetType.WORK_COMMENT,
            ContentReportTargetType.COMMUNITY_POST,
            ContentReportTargetType.COMMUNITY_COMMENT,
        ),
    ),
    FRAUD_SCAM("FRAUD_SCAM", "诈骗、赌博或非法交易", ContentReportTargetType.entries.toSet()),
    HARASSMENT_HATE(
        "HARASSMENT_HATE",
        "辱骂、人身攻击或仇恨",
        setOf(
            ContentReportTargetType.USER,
            ContentReportTargetType.WORK_COMMENT,
            ContentReportTargetType.COMMUNITY_POST,
            ContentReportTargetType.COMMUNITY_COMMENT,
        ),
    ),
    PRIVACY_PERSONAL_DATA(
        "PRIVACY_PERSONAL_DATA",
        "泄露隐私或个人信息",
        ContentReportTargetType.entries.toSet(),
    ),
    MINOR_SAFETY("MINOR_SAFETY", "侵害未成年人权益", ContentReportTargetType.entries.toSet()),
    SPAM_ADVERTISING("SPAM_ADVERTISING", "垃圾信息或恶意营销", ContentReportTargetType.entries.toSet()),
    IMPERSONATION("IMPERSONATION", "冒充他人", setOf(ContentReportTargetType.USER)),
    /**
     * With detailRequired set, contentReportDetailError rejects a blank or whitespace-only detail,
     * so such a report cannot be sent empty.
     */
    IP_INFRINGEMENT(
        "IP_INFRINGEMENT",
        "知识产权侵权",
        setOf(
            ContentReportTargetType.WORK,
            ContentReportTargetType.WORK_COMMENT,
            ContentReportTargetType.COMMUNITY_POST,
            ContentReportTargetType.COMMUNITY_COMMENT,
        ),
        detailRequired = true,
    ),
    MALWARE_SECURITY(
        "MALWARE_SECURITY",
        "恶意代码或安全风险",
        setOf(ContentReportTargetType.WORK),
    ),
    MISLEADING_DESCRIPTION(
        "MISLEADING_DESCRIPTION",
        "功能、描述或素材严重不符",
        setOf(ContentReportTargetType.WORK),
        detailRequired = true,
    ),
    OTHER(
        "OTHER",
        "其他",
        ContentReportTargetType.entries.toSet(),
        detailRequired = true,
    ),
}
