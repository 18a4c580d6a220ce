/*
 * Supplies a fixed, in-memory set of catalog, profile, community, bullet-comment and
 * direct-message data through the LocalDemoDataSource contract, switched on only for design
 * preview builds. Most values are built once as the object initializes, through private builders
 * that fill every field the screens do not need with blanks or constants. Later properties read
 * earlier ones (profile counts listings, bullet comments read authors and profile, conversations
 * read profile, the policy reads conversations). The declaration order therefore matters. The few
 * functions look entries up in these lists and fall back to the first listing or to generated data
 * when an id is unknown.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppReview
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.isDesignPreviewBuild
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.CommunityAuthor
import com.obrivex.android.platform.CommunityCategory
import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityTag
import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageConversation
import com.obrivex.android.platform.DirectMessagePeer
import com.obrivex.android.platform.DirectMessagePolicy
import com.obrivex.android.platform.DirectMessageRealtimeState
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile

/**
 * Object properties are initialized top to bottom, so any property that reads another must stay
 * below it; moving conversations above profile, for example, would make the conversation builder
 * read profile before it is set.
 */
object DesignMockData : LocalDemoDataSource {
    /**
     * Evaluated on each read rather than stored, so it always reflects isDesignPreviewBuild.
     */
    override val enabled: Boolean
        get() = isDesignPreviewBuild

    /**
     * Two top-level entries, "1"/"game" and "281"/"app", are followed by their children, and each
     * child repeats its parent's id and code as its last two arguments; a new child must carry
     * both or it will not sit under that parent.
     */
    override val categories: List<Category> = listOf(
        Category("1", "game", "玩法创意"),
        Category("11", "game-casual", "休闲益智", "1", "game"),
        Category("55", "game-puzzle", "解谜推理", "1", "game"),
        Category("56", "game-arcade", "街机闯关", "1", "game"),
        Category("57", "game-action", "动作冒险", "1", "game"),
        Category("58", "game-shooter", "射击飞行", "1", "game"),
        Category("59", "game-sports", "体育竞技", "1", "game"),
        Category("27", "game-rhythm", "音乐节奏", "1", "game"),
        Category("61", "game-simulation", "模拟养成", "1", "game"),
        Category("62", "game-strategy", "策略战棋", "1", "game"),
        Category("9", "game-tower-defense", "塔防", "1", "game"),
        Category("10", "game-roguelike", "Roguelike", "1", "game"),
        Category("26", "game-rpg", "角色扮演", "1", "game"),
        Category("66", "game-card", "卡牌桌游", "1", "game"),
        Category("67", "game-text", "文字冒险", "1", "game"),
        Category("68", "game-party", "派对互动", "1", "game"),
        Category("69", "game-sandbox", "沙盒创造", "1", "game"),
        Category("116", "game-match3", "三消合成", "1", "game"),
        Category("117", "game-platformer", "平台跳跃", "1", "game"),
        Category("118", "game-racing", "赛车竞速", "1", "game"),
        Category("119", "game-fighting", "格斗对战", "1", "game"),
        Category("120", "game-idle", "放置挂机", "1", "game"),
        Category("122", "game-board", "棋类对弈", "1", "game"),
        Category("124", "game-io", "末日生存", "1", "game"),
        Category("126", "game-farm", "种植经营", "1", "game"),
        Category("282", "game-other", "其他", "1", "game"),
        Category("281", "app", "应用工具"),
        Category("4", "education", "学习教育", "281", "app"),
        Category("15", "interact", "互动体验", "281", "app"),
        Category("2", "productivity", "工具效率", "281", "app"),
        Category("3", "office", "职场办公", "281", "app"),
        Category("5", "business", "商业经营", "281", "app"),
        Category("16", "creative", "创意展示", "281", "app"),
        Category("7", "life", "生活服务", "281", "app"),
        Category("6", "health", "健康生活", "281", "app"),
        Category("8", "dev", "开发实验", "281", "app"),
        Category("17", "other", "其他", "281", "app")
    )

    /**
     * Builds a listing whose summary also serves as the subtitle, with every media, avatar, bio
     * and tag field left blank, type fixed to WEB and a fixed version, guide text and creation
     * stamp.
     */
    private fun listing(
        id: String,
        title: String,
        summary: String,
        categoryName: String,
        categoryCode: String,
        authorId: String,
        authorName: String,
        views: Long,
        likes: Long,
        favorites: Long,
        downloads: Long,
        isOpenSource: Boolean,
        commentCount: Long
    ) = AppListing(
        id = id,
        title = title,
        subtitle = summary,
        summary = summary,
        categoryName = categoryName,
        authorId = authorId,
        authorName = authorName,
        authorAvatarUrl = "",
        authorBio = "",
        tags = "",
        views = views,
        likes = likes,
        favorites = favorites,
        downloads = downloads,
        coverUrl = "",
        videoUrl = "",
        playUrl = "",
        screenshots = emptyList(),
        operationGuide = "正在创作适合手机体验的 AI 作品。",
        iconUrl = "",
        categoryCode = categoryCode,
        appType = "WEB",
        openSource = isOpenSource,
        version = "1.0.0",
        createdAt = "2026-08-04",
        commentCount = commentCount
    )

    /**
     * Six listings with author ids 101 to 106; the first four ids match the community authors
     * below, which decides which branch authorProfile takes.
     */
    override val listings = listOf(
        listing("mock-001", "灵感画板", "把一句想法整理成风格板、配色和首屏草图", "创意展示", "creative", "101", "西窗实验室", 18420, 1620, 804, 230, true, 2),
        listing("mock-002", "旅行搭子", "自动排三日路线，按预算和天气调节节奏", "工具效率", "productivity", "102", "晴川", 9210, 720, 318, 120, false, 2),
        listing("mock-003", "像素厨房", "轻量经营小游戏，五分钟开一家深夜小店", "休闲益智", "game-casual", "103", "木木工坊", 28640, 3100, 1288, 860, false, 2),
        listing("mock-004", "代码体检室", "上传项目说明，生成问题清单和修复优先级", "开发实验", "dev", "104", "北桥", 13700, 980, 512, 310, true, 2),
        listing("mock-005", "学习陪跑", "把目标拆成每日任务，并自动复盘卡点", "学习教育", "education", "105", "知了计划", 11290, 1044, 650, 205, false, 2),
        listing("mock-006", "客服演练场", "练习高频客服场景，帮你写出更稳的回复", "互动体验", "interact", "106", "蓝鲸助手", 7600, 502, 244, 96, false, 2)
    )

    /**
     * Positional arguments; the only derived one is listings.size, which is 6 here and follows the
     * listing count automatically.
     */
    override val profile = UserProfile(
        "10001",
        "design_user",
        "Wovoon设计号",
        "138****0000",
        true,
        "",
        false,
        "",
        "正在打磨一个更像常见移动 App 的 Wovoon 体验。",
        "",
        284,
        46,
        listings.size.toLong(),
        4
    )

    /**
     * Works are the first four listings, mock-001 to mock-004.
     */
    override val profileWorks = listings.take(4)
    /**
     * Dropping one and taking three gives favorites mock-002, mock-003 and mock-004; likes take
     * mock-001 to mock-005.
     */
    override val favorites = listings.drop(1).take(3).map { it.toMyActionItem() }
    override val likes = listings.take(5).map { it.toMyActionItem() }
    override val activity = emptyList<UserActivity>()

    /**
     * The "all" count of 32 is the sum of the four real categories, 12 + 9 + 7 + 4; change it
     * along with them.
     */
    override val communityCategories = listOf(
        CommunityCategory("all", "全部", postCount = 32),
        CommunityCategory("general", "综合交流", postCount = 12),
        CommunityCategory("showcase", "作品展示", postCount = 9),
        CommunityCategory("opensource", "开源共创", postCount = 7),
        CommunityCategory("tutorial", "教程经验", postCount = 4)
    )

    /**
     * Community authors reuse the ids and names of the first four listing authors, and posts,
     * comments, bullet comments and socialUsers all pick from this list by index.
     */
    private val authors = listOf(
        CommunityAuthor("101", "西窗实验室"),
        CommunityAuthor("102", "晴川"),
        CommunityAuthor("103", "木木工坊"),
        CommunityAuthor("104", "北桥")
    )

    /**
     * Tag ids restart at tag-0 for every post, so equal ids across posts carry different names.
     * The minute is 20 + likeCount % 30, which stays between 20 and 49. For 88 likes that gives 88
     * % 30 = 28, so 14:48, and views of 1000 + 88 × 3 = 1264.
     */
    private fun postSummary(
        id: String,
        title: String,
        excerpt: String,
        category: CommunityCategory,
        author: CommunityAuthor,
        tags: List<String>,
        likeCount: Long,
        favoriteCount: Long,
        commentCount: Long
    ) = CommunityPostSummary(
        id = id,
        title = title,
        excerpt = excerpt,
        category = category,
        author = author,
        status = CommunityModerationStatus.PUBLISHED,
        tags = tags.mapIndexed { i, t -> CommunityTag("tag-$i", t) },
        createdAt = "08-04 14:${20 + (likeCount % 30)}",
        viewCount = 1000 + likeCount * 3,
        likeCount = likeCount,
        favoriteCount = favoriteCount,
        commentCount = commentCount
    )

    /**
     * Categories and authors are taken by position (communityCategories[1..4], authors[0..3]), so
     * reordering those lists silently changes which category and author each post shows.
     */
    override val communityPosts = listOf(
        postSummary("post-001", "灵感画板怎么用起来更顺手？", "我用它整理露营配色和封面参考，最喜欢一键生成风格板的流程。", communityCategories[1], authors[0], listOf("灵感", "创作", "图形与设计"), 88, 24, 16),
        postSummary("post-002", "像素厨房第三天，菜谱节奏刚刚好", "深夜小店的氛围很稳，做菜、补货、招呼客人这几个动作不会乱。", communityCategories[3], authors[3], listOf("小游戏", "经营", "像素厨房"), 64, 18, 9),
        postSummary("post-003", "旅行搭子给我排了一条周末路线", "两天一夜的安排没有塞太满，适合懒人直接照着走。", communityCategories[2], authors[1], listOf("旅行", "路线", "周末"), 47, 11, 12),
        postSummary("post-004", "学习陪跑适合拿来做每日复盘", "我把背单词、听力和错题整理成三件小事，坚持起来轻松很多。", communityCategories[4], authors[2], listOf("学习", "复盘", "效率"), 39, 8, 6)
    )

    /**
     * Expands the first post, copying its identity and counts, while its time (14:20) and view
     * count (1280) are given directly instead of the 14:48 and 1264 its summary computes.
     */
    override val selectedPost = CommunityPost(
        id = communityPosts.first().id,
        title = communityPosts.first().title,
        excerpt = communityPosts.first().excerpt,
        content = "我最近把灵感画板当成一个随手收集想法的小工具。\n\n最常用的场景有三个：\n\n- 先把一句模糊想法拆成几个关键词。\n- 再生成配色、风格词和参考方向。\n- 最后把喜欢的结果收藏起来，方便下次继续改。",
        category = communityPosts.first().category,
        author = communityPosts.first().author,
        status = CommunityModerationStatus.PUBLISHED,
        tags = communityPosts.first().tags,
        createdAt = "08-04 14:20",
        viewCount = 1280,
        likeCount = communityPosts.first().likeCount,
        favoriteCount = communityPosts.first().favoriteCount,
        commentCount = communityPosts.first().commentCount,
    )

    /**
     * Comments carry no post id, so whichever post is open shows these same two.
     */
    override val communityComments = listOf(
        CommunityComment("comment-001", "我也喜欢这种轻一点的整理方式，灵感不会散得到处都是。", authors[1], CommunityModerationStatus.PUBLISHED, "08-04 14:33"),
        CommunityComment("comment-002", "如果能把几张参考图一起收进画板，会更适合做长期项目。", authors[3], CommunityModerationStatus.PUBLISHED, "08-04 14:38")
    )

    /**
     * Maps each listing id to two bullet comments with ids prefixed by that listing id. The first,
     * from author 101, is marked as the author's only on mock-001, whose author is 101. The second
     * comes from the signed-in profile (10001) and is the only deletable one. It is never marked
     * as the author's, because no listing has author 10001.
     */
    override val bulletComments = listings.associate { listing ->
        listing.id to listOf(
            BulletComment("${listing.id}-bullet-001", listing.id, authors[0].id, "mock_${authors[0].id}", authors[0].nickname, "", "这个风格板挺适合做封面参考，配色也很舒服。", mineDeletable = false, isAuthor = listing.authorId == authors[0].id, createdAt = "刚刚"),
            BulletComment("${listing.id}-bullet-002", listing.id, profile.id, profile.username, profile.nickname, "", "设计预览评论：用于确认输入框、回复、删除和面板高度。", mineDeletable = true, isAuthor = listing.authorId == profile.id, createdAt = "2 分钟前")
        )
    }
    /**
     * Reviews and system messages are empty, so those screens render their empty states.
     */
    override val reviews = emptyMap<String, List<AppReview>>()
    override val systemMessages = emptyList<SystemMessage>()

    /**
     * Conversations run newest first by updatedAt and hold 6 unread in total (2 + 1 + 3). Peers
     * 101 to 106 match listing authors, and 107 matches none.
     */
    override val conversations = listOf(
        conversation("dm-001", DirectMessagePeer("101", "西窗实验室", ""), "你的灵感画板很好用，我刚收藏了，想问下能不能导出配色？", unread = 2, updatedAt = "2026-08-04T14:32:00", mutual = true),
        conversation("dm-002", DirectMessagePeer("104", "北桥", ""), "像素厨房玩到第三天了，菜谱节奏挺舒服，后面会加夜市关卡吗？", unread = 0, updatedAt = "2026-08-04T13:58:00", mutual = true),
        conversation("dm-003", DirectMessagePeer("103", "木木工坊", ""), "我试了代码体检室，报告里的问题清单对新手挺友好。", unread = 1, updatedAt = "2026-08-03T21:14:00", mutual = false),
        conversation("dm-004", DirectMessagePeer("102", "晴川", ""), "旅行搭子的路线推荐很准，我想把周末两天的计划也塞进去试试。", unread = 0, updatedAt = "2026-08-03T18:40:00", mutual = true),
        conversation("dm-005", DirectMessagePeer("106", "蓝鲸助手", ""), "你做的作品合集我看完了，最喜欢那个番茄钟工具，简单直接。", unread = 3, updatedAt = "2026-08-03T11:06:00", mutual = true),
        conversation("dm-006", DirectMessagePeer("105", "知了计划", ""), "学习陪跑的每日复盘挺有用，我准备拿来督促自己背单词。", unread = 0, updatedAt = "2026-08-02T17:22:00", mutual = false),
        conversation("dm-007", DirectMessagePeer("107", "小岛开发组", ""), "你们下次如果做多人小游戏内测，记得拉我一个。", unread = 0, updatedAt = "2026-08-02T10:12:00", mutual = true)
    )

    /**
     * The policy mirrors the first conversation's peer and mutual flag and always allows sending.
     */
    override val directPolicy = DirectMessagePolicy(
        mutual = conversations.first().mutual,
        introAvailable = false,
        introConsumed = false,
        blockedByMe = false,
        blockedByPeer = false,
        canSend = true,
        reason = "",
        peer = conversations.first().peer
    )
    /**
     * Realtime stays paused, since every message here is static.
     */
    override val realtimeState = DirectMessageRealtimeState.Paused

    /**
     * Counts are derived from each author's index i. For the third author, i = 2, that gives 14
     * followers, 37 × 2 + 100 = 174 following, 2 mutuals, 3 works and 4 posts.
     */
    override val socialUsers = authors.mapIndexed { index, author ->
        val i = index.toLong()
        UserSocialProfile(
            userId = author.id,
            username = "mock_${author.id}",
            nickname = author.nickname,
            avatarUrl = "",
            followerCount = i + 12,
            followingCount = 37 * i + 100,
            mutualCount = i,
            followingByMe = false,
            followsMe = false,
            mutual = false,
            bio = "喜欢收集好用的小工具，也会分享自己的使用心得。",
            workCount = i + 1,
            postCount = i + 2
        )
    }

    /**
     * Produces a two-message thread for any conversation: the peer's message to the profile, then
     * the profile's reply. Both are stamped with the conversation's updatedAt and get ids derived
     * from its id. The incoming text is the last message content, with a fixed sentence used when
     * that is null or blank. The reply alone passes an extra trailing true.
     */
    override fun directThreadFor(conversation: DirectMessageConversation) = listOf(
        DirectMessage(
            "${conversation.id}-incoming",
            conversation.id,
            conversation.peer.userId,
            profile.id,
            conversation.lastMessage?.content.orEmpty().ifBlank { "我刚体验了你的作品，整体感觉挺顺手。" },
            "PUBLISHED",
            null,
            conversation.updatedAt
        ),
        DirectMessage(
            "${conversation.id}-reply",
            conversation.id,
            profile.id,
            conversation.peer.userId,
            "谢谢反馈，我会继续把体验打磨得更顺手一点。",
            "PUBLISHED",
            null,
            conversation.updatedAt,
            true
        )
    )

    /**
     * Resolves in three tiers: a prebuilt social profile, then one built from the author's
     * listing, then a generic profile built from the id alone.
     */
    override fun authorProfile(authorId: String): UserSocialProfile {
        // Ids 101 to 104 return here with their index-based counts.
        socialUsers.firstOrNull { it.userId == authorId }?.let { return it }
        // Ids 105 and 106 land here; for 105 this yields one work (mock-005) and zero posts, since
        // no community post uses that author, and blank avatar and bio, because listing() leaves
        // them empty.
        val listing = listings.firstOrNull { it.authorId == authorId }
        return if (listing != null) {
            UserSocialProfile(
                userId = listing.authorId,
                username = "mock_${listing.authorId}",
                nickname = listing.authorName,
                avatarUrl = listing.authorAvatarUrl,
                followerCount = 0,
                followingCount = 0,
                mutualCount = 0,
                followingByMe = false,
                followsMe = false,
                mutual = false,
                bio = listing.authorBio,
                workCount = listings.count { it.authorId == authorId }.toLong(),
                postCount = communityPosts.count { it.author.id == authorId }.toLong()
            )
        } else {
            // Any other id, such as 999, gets a profile whose nickname is a fixed prefix plus the
            // id, with all counts zero.
            UserSocialProfile(
                userId = authorId,
                username = "mock_$authorId",
                nickname = "创作者 $authorId",
                avatarUrl = "",
                followerCount = 0,
                followingCount = 0,
                mutualCount = 0,
                followingByMe = false,
                followsMe = false,
                mutual = false
            )
        }
    }

    /**
     * Returns an empty list for ids without listings rather than failing.
     */
    override fun authorListings(authorId: String): List<AppListing> =
        listings.filter { it.authorId == authorId }

    /**
     * An unknown id gets the first listing's detail. The listing's summary is used as the detail content.
     */
    override fun detailFor(listingId: String): AppDetail {
        // The fallback relies on listings being non-empty; first() would throw if the list were
        // emptied.
        val item = listings.firstOrNull { it.id == listingId } ?: listings.first()
        return AppDetail(
            listing = item,
            detailMd = item.summary,
            authorNickname = item.authorName,
            authorAvatar = item.authorAvatarUrl
        )
    }

    /**
     * Maps the listing's likes, favorites and views to the item's counts; cover and icon stay
     * blank, as listing() leaves them.
     */
    private fun AppListing.toMyActionItem() = MyActionItem(
        listingId = id,
        title = title,
        summary = summary,
        coverUrl = coverUrl,
        iconUrl = iconUrl,
        likeCount = likes,
        favoriteCount = favorites,
        viewCount = views
    )

    /**
     * Builds a conversation whose last message goes from the peer to the profile, with id
     * "<id>-last". The same updatedAt stamps both the message and the conversation, and intro,
     * block and mute flags are all off.
     */
    private fun conversation(
        id: String,
        peer: DirectMessagePeer,
        content: String,
        unread: Long,
        updatedAt: String,
        mutual: Boolean
    ) = DirectMessageConversation(
        id = id,
        peer = peer,
        lastMessage = DirectMessage(
            "$id-last",
            id,
            peer.userId,
            profile.id,
            content,
            "PUBLISHED",
            null,
            updatedAt
        ),
        unreadCount = unread,
        mutual = mutual,
        introAvailable = false,
        blockedByMe = false,
        blockedByPeer = false,
        muted = false,
        updatedAt = updatedAt
    )
}
