package com.obrivex.android.ui

import com.obrivex.android.platform.ReceivedLike

/**
 * Passes only the row's actorId to onAuthor, not the whole row.
 */
private class AuthorClickAction(
    private val onAuthor: (String) -> Unit,
    private val row: ReceivedLike,
) : () -> Unit {
    override fun invoke() = onAuthor(row.actorId)
}
