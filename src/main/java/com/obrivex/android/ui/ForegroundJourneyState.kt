/*
 * Tracks whether the foreground journey is active and turns resume, leave, step and ping calls
 * into numbered JourneySignal events. Calls that would not change state return null. The first
 * resume reports FG_START and later ones report FG_RETURN. Leave, step and ping emit only while
 * active.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.journeyWorkId

internal class ForegroundJourneyState {
    private var active = false
    private var started = false
    private var page = "OTHER"
    private var stage = "UNKNOWN"
    private var workId: String? = null
    private var sequence = 0L

    fun resume(page: String, stage: String, workId: String? = null): JourneySignal? {
        if (active) return null
        active = true
        val type = if (started) "FG_RETURN" else "FG_START"
        started = true
        return event(type, page, stage, workId)
    }

    fun leave(page: String, stage: String, workId: String? = null): JourneySignal? {
        if (!active) return null
        active = false
        return event("FG_LEAVE", page, stage, workId)
    }

    /**
     * Reuses the last recorded page, stage and work id, so a caller can report leaving without
     * knowing the current location.
     */
    fun leave(): JourneySignal? = leave(page, stage, workId)

    fun step(page: String, stage: String, workId: String? = null): JourneySignal? {
        if (!active) return null
        val safeWorkId = workId.journeyWorkId()
        // Compares against the id in journeyWorkId form, because event stores it that way.
        if (this.page == page && this.stage == stage && this.workId == safeWorkId) return null
        return event("FG_STEP", page, stage, workId)
    }

    fun ping(page: String, stage: String, workId: String? = null): JourneySignal? {
        if (!active) return null
        return event("FG_PING", page, stage, workId)
    }

    private fun event(type: String, page: String, stage: String, workId: String?): JourneySignal {
        this.page = page
        this.stage = stage
        this.workId = workId.journeyWorkId()
        // Only emitted signals advance the count. For example, resume, then a repeated step, then
        // leave are numbered 1 and 2.
        sequence += 1
        return JourneySignal(type, page, stage, sequence, this.workId)
    }
}
