/*
 * Posts the JSON body through gw, and entries in extra replace any same-keyed entries from
 * gw.auth(token).
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal suspend fun PlatformApi.postWithToken(
    token: String,
    path: String,
    body: JsonValue,
    extra: Map<String, String>,
): GwResponse = gw.post(path, body, gw.auth(token) + extra)
