package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.runtime.AppRuntime
import kotlin.jvm.internal.Ref

/**
 * Reads every filter from the model at call time. The cursor is read but not advanced, so the
 * caller stores the next one. Pages hold 20.
 */
private suspend fun communityPosts(
    rt: AppRuntime,
    model: AppViewModel,
    cursor: Ref.ObjectRef<String?>,
): CommunityPage<CommunityPostSummary> = rt.api.communityPosts(
    sort = model._communitySort.value,
    category = model._communityCategory.value,
    query = model._communityQuery.value,
    cursor = cursor.element,
    limit = 20,
    days = model._communityDays.value,
    workId = model._communityWorkId.value,
    postType = model._communityPostType.value,
    authorFilter = model._communityAuthorFilter.value,
    exchangeSection = model._communityExchangeSection.value,
)
