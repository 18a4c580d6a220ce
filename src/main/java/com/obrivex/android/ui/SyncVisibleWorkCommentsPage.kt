package com.obrivex.android.ui

import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.runtime.AppRuntime

// The page size argument is left at its default.
internal suspend fun syncVisibleWorkCommentsPage(
    rt: AppRuntime,
    id: String,
    index: Int,
    order: WorkCommentOrder,
): BulletCommentPage = rt.api.listBullets(id, index, order = order)
