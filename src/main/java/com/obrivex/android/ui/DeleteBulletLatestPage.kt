/*
 * Fetches a listing's bullets in that listing's stored comment order, with no page argument
 * passed.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

internal suspend fun deleteBulletLatestPage(rt: AppRuntime, listingId: String, model: AppViewModel) =
    rt.api.listBullets(listingId, order = model.commentOrder(listingId))
