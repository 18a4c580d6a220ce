/*
 * Deletes the path through authDelete, passing true as its final flag.
 */
package com.obrivex.android.platform

internal suspend fun PlatformApi.deleteByPath(path: String): GwResponse = authDelete(path, true)
