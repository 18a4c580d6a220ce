package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.runtime.AppRuntime

private suspend fun communityComments(rt: AppRuntime, id: String, model: AppViewModel): CommunityPage<CommunityComment> {
    // Refetches as many comments as are held now, kept within 30 to 100: 5 gives 30.
    val loaded = model._communityComments.value.size.coerceAtLeast(30).coerceAtMost(100)
    return rt.api.communityComments(id, limit = loaded)
}
