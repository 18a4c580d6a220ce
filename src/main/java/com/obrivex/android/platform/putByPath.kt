/*
 * Puts the JSON body and extra entries through authPut, passing true as its final flag.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun PlatformApi.putByPath(path: String, body: JsonValue, extra: Map<String, String>): GwResponse =
    authPut(path, body, extra, true)
