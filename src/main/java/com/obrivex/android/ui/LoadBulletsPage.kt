/*
 * Fetches one page of a listing's bullets in its stored comment order, either the first page or
 * the page after previousPage.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.runtime.AppRuntime

internal suspend fun loadBulletsPage(
    rt: AppRuntime,
    listingId: String,
    append: Boolean,
    previousPage: BulletCommentPage?,
    model: AppViewModel,
) = rt.api.listBullets(
    listingId,
    page = if (append) previousPage!!.page + 1 else 1,
    order = model.commentOrder(listingId),
)
