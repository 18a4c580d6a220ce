package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

/**
 * Tracks one game launch for the account version that began it.
 */
class TaojinPlaySession {
    private var game: AppListing? = null
    private var owner = 0L
    private var started = false

    fun begin(game: AppListing, accountVersion: Long) {
        this.game = game
        owner = accountVersion
        started = false
    }

    fun clear() {
        game = null
        started = false
    }

    /**
     * @return the completed game once its player has started and then
     * disappeared; null while it is idle/loading or failed before Running.
     */
    fun observe(
        player: WorkPlayerState?,
        accountVersion: Long,
        onStarted: () -> Unit = {},
    ): AppListing? {
        val current = game ?: return null
        // An account change, or a player for another listing, abandons the session.
        if (owner != accountVersion || (player != null && player.request.listingId != current.id)) {
            clear()
            return null
        }
        // started makes onStarted fire at most once per begin.
        if (player?.phase == WorkPlayerPhase.Running && !started) {
            started = true
            onStarted()
        }
        // Only a player seen Running and then gone counts as completed. A player gone without that
        // just clears.
        val completed = current.takeIf { player == null && started }
        if (player != null) return null
        clear()
        return completed
    }
}
