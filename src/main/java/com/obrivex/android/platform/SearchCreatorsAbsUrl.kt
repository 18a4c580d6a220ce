/*
 * Adapts PlatformApi.absUrl into a function value that takes a raw string and returns its resolved
 * form.
 */
package com.obrivex.android.platform

private class SearchCreatorsAbsUrl(private val api: PlatformApi) : (String) -> String {
    override fun invoke(raw: String): String = api.absUrl(raw)
}
