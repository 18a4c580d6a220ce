/*
 * Issues one id per foreground interval: observe returns it, needsSend reports whether it is
 * current and not yet accepted, and acknowledge marks it accepted. Going to the background ends
 * the interval.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.activityRandomId

class AppOpenInterval(
    private val nextId: () -> String = ::activityRandomId,
) {
    private var event: String? = null
    private var active = false
    private var lastAccount: String? = null
    private var accepted: String? = null

    // A new id starts when the app comes to the foreground or the signed-in account changes.
    fun observe(foreground: Boolean, accountId: String?): String? {
        if (!foreground) {
            active = false
            return null
        }
        val account = accountId?.takeIf(String::isNotBlank)
        // Null or blank accounts, and the first account seen, never count as a change.
        val changed = account != null && lastAccount != null && account != lastAccount
        if (account != null) lastAccount = account
        if (!active || changed) {
            event = nextId()
            active = true
        }
        return event
    }

    fun needsSend(id: String): Boolean = active && event == id && accepted != id

    fun acknowledge(id: String) {
        // Stale ids are ignored.
        if (active && event == id) accepted = id
    }
}
