/*
 * Immutable play-session snapshot: listing, URL, session, running flag and remaining seconds.
 */
package com.obrivex.android.ui

class CompliancePlayState(
    val listingId: String = "",
    val url: String? = null,
    val sessionId: String? = null,
    val running: Boolean = false,
    val remainingSeconds: Long = 0,
    val message: String = "请从作品页面启动已核验的健康游戏会话",
) {
    /**
     * Prints only running; url and sessionId stay out.
     */
    override fun toString(): String = "CompliancePlayState(running=$running)"
}
