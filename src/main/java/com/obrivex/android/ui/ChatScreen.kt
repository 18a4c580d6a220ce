package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.Color

// Preset chat suggestions: icon, accent colour, title and prompt text.
private val suggestions = listOf(
    Suggestion(Icons.Default.SportsEsports, Color(0xFFFF8A3D), "游戏上架资料", "帮我整理小游戏的商店简介、特色和玩法说明", null),
    Suggestion(Icons.Default.AutoAwesome, Color(0xFF2BD466), "应用上架资料", "帮我整理应用的商店简介、核心功能和使用说明", null),
    Suggestion(Icons.Default.Casino, Color(0xFFFF5DA2), "游戏社区话题", "帮我整理一篇关于游戏玩法设计的社区讨论帖", null),
    Suggestion(Icons.Default.Brush, Color(0xFF7C5CFF), "设计社区话题", "帮我整理一篇关于界面与交互设计的社区讨论帖", null),
    Suggestion(Icons.Default.Calculate, Color(0xFF49C6E5), "工具产品介绍", "帮我整理工具应用的功能亮点和适用场景", null),
    Suggestion(Icons.Default.Extension, Color(0xFF5B8DEF), "版本更新说明", "帮我整理一份清晰的作品版本更新说明", null),
)
