/*
 * Defines the app's navigation tabs, each pairing a display label with an icon vector.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(
    val label: String,
    val icon: ImageVector,
) {
    Home("推荐", Icons.Filled.Home),
    Discover("发现", Icons.Filled.Explore),
    Ranking("排行榜", Icons.Filled.EmojiEvents),
    /**
     * This is the only entry whose icon does not come from the Material filled icon set.
     */
    Community("社区", CommunityNavigationVector),
    More("更多", Icons.Filled.Widgets),
    Messages("消息", Icons.Filled.ChatBubble),
    Me("我的", Icons.Filled.Person),
}
