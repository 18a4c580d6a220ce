package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPostSummary

// 拉取一页作品更新动态（按 workId 收窄）；preview 时只取少量条目。
internal suspend fun loadUpdatePosts(
    vm: AppViewModel,
    preview: Boolean,
    workId: String,
    cursor: MutableState<String>,
): CommunityPage<CommunityPostSummary> =
    vm.communityRequest { fetchUpdatePosts(it, preview, workId, cursor) }
