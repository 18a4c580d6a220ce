/*
 * Prefetches per-work action state for nearby works and loads follow state for their authors, but
 * only while the user is logged in and the screen is visible, foregrounded and accepts feed
 * interaction.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State

internal class PrefetchAndFollowAction(
    private val visible: Boolean,
    private val feedInteractionEnabled: Boolean,
    private val nearbyWorks: List<Pair<String, String>>,
    private val vm: AppViewModel,
    private val loggedIn: State<Boolean>,
    private val foreground: State<Boolean>,
) {
    suspend operator fun invoke() {
        if (!loggedIn.value || !visible || !foreground.value || !feedInteractionEnabled) return
        nearbyWorks.forEach { (workId, _) ->
            vm.prefetchMyActions(workId)
        }
        // Blank author ids are skipped and repeats are removed, so two works by one author trigger
        // one follow load, while work ids are not deduplicated.
        nearbyWorks
            .asSequence()
            .map { (_, authorId) -> authorId }
            .filter { authorId -> authorId.isNotBlank() }
            .distinct()
            .forEach { authorId ->
                vm.loadAuthorFollow(authorId)
            }
    }
}
