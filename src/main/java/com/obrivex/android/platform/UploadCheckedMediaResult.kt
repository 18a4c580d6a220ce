/*
 * Publishes a media asset by sending an authenticated POST with an empty JSON object to its
 * publish path, with the asset id URL-encoded.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

import io.ktor.http.encodeURLParameter

internal suspend fun uploadCheckedMediaResult(api: PlatformApi, assetId: String): GwResponse =
    api.authPost("/api/assets/${assetId.encodeURLParameter()}/publish", JsonValue.obj(mapOf()))
