package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether there are activities the user hasn't opened yet: the newest activity known against the
 * newest one seen when the activities page was last opened.
 */
class ActivityInbox {
    private var latestId by mutableStateOf<String?>(null)
    private var seenId by mutableStateOf<String?>(null)

    val hasNewActivity: Boolean
        get() = latestId != null && latestId != seenId

    fun markSeen() {
        seenId = latestId
    }
}
