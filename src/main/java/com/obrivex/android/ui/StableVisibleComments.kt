/*
 * Merges a refreshed comment list. Comments still present keep their earlier order but take the
 * incoming copy, comments that are gone are dropped, and new ones follow. Of any duplicate
 * incoming ids, the first is kept.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletComment

internal fun stableVisibleComments(
    previous: List<BulletComment>,
    incoming: List<BulletComment>,
): List<BulletComment> {
    val incomingById =
        incoming
            .distinctBy { it.id }
            .associateBy { it.id }
            .toMutableMap()
    val retained =
        previous.mapNotNull { comment ->
            incomingById.remove(comment.id)
        }
    return retained + incomingById.values
}
