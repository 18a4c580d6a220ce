/*
 * Carries one visit's visitor, session, platform and account version, and turns the visit into
 * four request headers whose surface is always APP.
 */
package com.obrivex.android.platform

internal class ActivityJourneyVisit(
    val visitorId: String,
    val sessionId: String,
    val platform: String,
    val accountVersion: Long
) {
    fun headers(): Map<String, String> = mapOf(
        "X-Wovoon-Journey-Session" to sessionId,
        "X-Wovoon-Journey-Visitor" to visitorId,
        "X-Wovoon-Journey-Platform" to platform,
        "X-Wovoon-Journey-Surface" to "APP"
    )
}
