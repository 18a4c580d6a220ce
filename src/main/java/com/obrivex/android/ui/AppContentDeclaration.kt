/*
 * Fixed set of content declarations. Each constant carries a short title and a longer detail
 * describing which works it suits.
 */
package com.obrivex.android.ui

enum class AppContentDeclaration(
    val title: String,
    val detail: String,
) {
    AI_GENERATED("内容由 AI 生成", "适合主要文案、画面、音频或互动内容由 AI 生成的作品。"),
    PERSONAL_VIEW("内容为个人观点或见解", "适合观点表达、经验总结、主观评测或个人解释类内容。"),
    PROMOTIONAL("内容含营销推广信息", "适合包含品牌、商品、课程、服务或活动推广的作品。"),
    FICTIONAL("虚构演绎，仅供娱乐", "适合剧情、角色、世界观、模拟事件或娱乐向演绎内容。"),
    REPOSTED_INFO("内容为转载信息", "适合整理、引用或转述第三方公开信息的作品。"),
    DANGEROUS_BEHAVIOR("危险行为，请勿模仿", "作品包含危险行为展示，请勿在现实中模仿。"),
    POTENTIALLY_DISTURBING("可能引人不适", "作品包含可能引起不适的画面、声音或情节，请酌情观看或体验。"),
}
