/*
 * Fetches one media asset with an authenticated GET, URL-encoding the asset id into the path.
 */
package com.obrivex.android.platform

import io.ktor.http.encodeURLParameter

internal suspend fun uploadCheckedMediaAsset(api: PlatformApi, assetId: String): GwResponse =
    api.authGet("/api/assets/${assetId.encodeURLParameter()}")
