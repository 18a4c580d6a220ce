/*
 * Keeps one process-wide comment certification cache tied to the most recently passed PlatformApi.
 * A different instance rebuilds it with a fresh main-thread scope.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PlatformApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

object SharedCommentCertifications {
    private var api: PlatformApi? = null
    private var scope: CoroutineScope? = null
    private var cache: CommentCertificationCache? = null

    fun forApi(value: PlatformApi): CommentCertificationCache {
        // A different API instance invalidates the previous scope and cache.
        if (api !== value) {
            val previous = scope
            previous?.cancel()
            // The SupervisorJob keeps one failed lookup from cancelling the others in this scope.
            val created = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            scope = created
            api = value
            cache = CommentCertificationCache(scope = created) { userId ->
                val profile = value.publicSocialProfile(userId, true)
                // A profile for another user fails the lookup.
                check(profile.userId == userId) { "Mismatched comment author" }
                profile.creatorVerified
            }
        }
        return checkNotNull(cache)
    }
}
