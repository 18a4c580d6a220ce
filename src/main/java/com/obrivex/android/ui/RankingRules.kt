/*
 * Supplies the user-facing ranking rules for each shelf as ordered heading-to-explanation pairs.
 * rankingKeyRules returns a fixed short list for each shelf through an exhaustive when.
 * rankingDetailedRules builds its list conditionally: Likes and Dirt share one branch, and every
 * other shelf gets the time-window and tie-break entries. Neither function keeps state.
 */
package com.obrivex.android.ui

/**
 * Likes and Dirt fall into one branch and get the identical list, so text edits there apply to
 * both shelves.
 */
internal fun rankingKeyRules(shelf: RankingShelf): List<Pair<String, String>> = when (shelf) {
    RankingShelf.Hot -> listOf(
        "只累计有效互动" to "运行需通过运行页校验，且会话持续至少 30 秒；下载以成功取得链接为准。",
        "只计有效互动" to "点金每人每作品最多一票，取消后不再计入；收藏取消会撤回，重复操作不叠加；作者本人不贡献热度。",
    )
    RankingShelf.Likes, RankingShelf.Dirt -> listOf(
        "每人每作品，最多 1 票" to "创作者不能给自己的作品点金或点屎，重复点金不会叠加。",
        "点金、点屎二选一" to "可直接切换点金或点屎，再次点击已选项可取消；历史作品点赞已按一比一计入点金。",
        "综合比例与评价人数排序" to "排序分＝对应票数÷（总评价数＋5）×100，分数越高排名越前。含金量显示为排序分×0.24，单位K，满分对应24K；含屎量保持排序分数值，单位斤。显示保留最多两位小数，排序使用未四舍五入的原始分数。有评价即可上榜，无最低人数限制；同分时评价人数多的优先。＋5仅用于排序，不增加真实票数。",
    )
    RankingShelf.Downloads -> listOf(
        "成功取得链接，计为下载请求" to "这项数据不代表文件已经下载完成。",
        "源码、应用包分别计数" to "同一账号、同一作品，每类每天最多计 1 次；总下载为两类有效次数之和。",
        "按有效请求数排序" to "仅统计所选周期内的有效下载，作者本人的下载不计入。",
    )
    RankingShelf.Updates -> listOf(
        "审核通过，才算更新" to "首次发布，以及名称、攻略、更新说明、素材等内容修改后提交并通过审核，都计入更新。",
        "同一天最多累计 1 天" to "按北京时间计算，不要求连续更新，停更不会清零；仅统计所选周期内的天数。",
        "更新天数越多，排名越靠前" to "天数相同时，最近审核通过的作品优先。普通更新不会进入新作榜。",
    )
    RankingShelf.New -> listOf(
        "首次发布越近，排名越靠前" to "按所选时间范围筛选，首次发布时间从新到旧排列；默认显示全部。",
        "更新作品不会重新登榜" to "版本更新、重新上架，都不会改变首次发布的排序。",
        "历史作品保留展示" to "缺少发布记录时按创建时间兜底，发布时间显示未知。",
    )
}

/**
 * The order of the add calls sets the display order. The Hot dedup entry or the Updates exclusion
 * entry comes first, then the time window and tie-break, then any shelf-specific history note.
 */
internal fun rankingDetailedRules(shelf: RankingShelf): List<Pair<String, String>> = buildList {
    if (shelf == RankingShelf.Hot) {
        add(
            "重复互动如何处理" to
                "浏览：同一访问身份、同一作品，30 分钟内去重。\n\n" +
                "运行：同一身份、同一作品，每天最多计 1 次。\n\n" +
                "下载：源码和应用包分别按同一账号、同一作品，每天最多计 1 次，总下载为两类之和；不代表文件下载完成。\n\n" +
                "匿名访问按浏览器或安装标识去重；旧客户端按网络降级去重。",
        )
    }
    if (shelf == RankingShelf.Updates) {
        add("哪些操作不计入更新" to "草稿、审核中、审核未通过、单独重新部署或重新上架均不计入。完全没有变化的内容不能重复提交。")
    }
    // New, Updates and Downloads receive these two shared entries, while rating-based Likes and
    // Dirt get their own window and tie-break text in the else branch.
    if (shelf != RankingShelf.Likes && shelf != RankingShelf.Dirt) {
        add("统计时间" to "7 天、30 天按北京时间计算，包含今天。半年为最近六个日历月，起点是六个月前对应日期的北京时间 08:00，沿用历史日归档边界。全部包含历史数据。")
        // Only Updates names the latest approval time as the first tie-breaker.
        add("同分排序" to if (shelf == RankingShelf.Updates) {
            "同分先按最近审核通过时间，再按固定作品顺序展示。"
        } else {
            "同分按固定作品顺序展示。"
        })
        if (shelf == RankingShelf.Hot) {
            add("热度与历史记录" to "热度无额外时间衰减。历史浏览、运行、下载沿用当时的去重规则，保留旧统计记录，无法追溯校验。")
        }
        if (shelf == RankingShelf.Downloads) {
            add("历史记录" to "每天的去重按北京时间计算。历史记录沿用当时的去重规则，统计包含历史归档记录。")
        }
    } else {
        add("统计时间" to "按所选周期内创建且当前仍有效的评价统计；默认半年，可选择7天、30天、半年或全部。半年为最近六个日历月，起点沿用北京时间08:00的统计边界。")
        add("同分排序" to "排序分相同，评价人数更多的优先；仍相同则按固定作品顺序。")
    }
}
