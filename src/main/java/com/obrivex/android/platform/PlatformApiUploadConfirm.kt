/*
 * Posts the asset id as a JSON body to the asset completion endpoint through authPost.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun PlatformApi.confirmUpload(assetId: String): GwResponse = authPost(
    "/api/assets/complete",
    JsonValue.obj(mapOf("assetId" to JsonValue.str(assetId))),
)
