/*
 * Callable adapter that forwards its argument to api.absUrl and returns that value.
 */
package com.obrivex.android.platform

internal class IssueRunSessionAbsUrl(private val api: PlatformApi) : (String) -> String {
    override fun invoke(p1: String): String = api.absUrl(p1)
}
