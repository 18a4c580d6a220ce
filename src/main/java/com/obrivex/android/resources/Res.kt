/*
 * Gives generated accessors a root. The nested objects are receivers for extension properties such
 * as Res.font.rank_display, and readBytes and getUri put this module's composeResources prefix
 * before a relative path.
 */
package com.obrivex.android.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

object Res {
    object drawable
    object string
    object font
    object array
    object plurals


    @ExperimentalResourceApi
    @OptIn(InternalResourceApi::class)
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/com.obrivex.android.resources/" + path)

    @ExperimentalResourceApi
    @OptIn(InternalResourceApi::class)
    fun getUri(path: String): String =
        getResourceUri("composeResources/com.obrivex.android.resources/" + path)
}
