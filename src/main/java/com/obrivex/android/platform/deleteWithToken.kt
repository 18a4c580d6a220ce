/*
 * Deletes the path through gw, using the map gw.auth builds from token.
 */
package com.obrivex.android.platform

internal suspend fun PlatformApi.deleteWithToken(token: String, path: String): GwResponse =
    gw.delete(path, gw.auth(token))
