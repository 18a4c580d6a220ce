/*
 * Function object that delegates to PlatformApi.publicWorkDownloadUrl for the given string.
 */
package com.obrivex.android.platform

internal class PublicWorkDownloadUrl(private val api: PlatformApi) : (String) -> String {
    override fun invoke(p1: String): String = api.publicWorkDownloadUrl(p1)
}
