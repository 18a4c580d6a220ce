/*
 * Helpers for direct messages and the store feed: merging message lists, making request keys, and
 * deciding whether to probe another feed page.
 */
@file:JvmName("AppViewModelKt")

package com.obrivex.android.ui

import com.obrivex.android.platform.DirectMessage
import com.obrivex.android.platform.DirectMessageLocalState
import com.obrivex.android.platform.nowEpochMillis
import kotlin.random.Random

/**
 * Synced messages with non-blank ids from both lists are deduplicated by id, and incoming wins
 * because it comes later. They are sorted by createdAt, then id. Unsynced messages from current
 * are appended after them, and unsynced incoming ones are dropped.
 */
fun mergeDirectMessages(current: List<DirectMessage>, incoming: List<DirectMessage>): List<DirectMessage> {
    return (current + incoming)
        .asSequence()
        .filter { it.localState == DirectMessageLocalState.Synced && it.id.isNotBlank() }
        .associateBy { it.id }
        .values
        .sortedWith(compareBy<DirectMessage> { it.createdAt }.thenBy { it.id })
        .plus(current.filter { it.localState != DirectMessageLocalState.Synced })
}

fun directMessageRequestKey(): String {
    // Sixteen random hex digits, each 0 to f.
    val random = (1..16).joinToString("") { Random.nextInt(16).toString(16) }
    return "dm-${nowEpochMillis()}-$random"
}

/**
 * True only when the page was empty and fewer than maxEmptyPages empty pages were seen, for
 * example 0 items after 2 of 3.
 */
fun shouldProbeNextStoreFeedPage(itemCount: Int, emptyPages: Int, maxEmptyPages: Int): Boolean {
    return itemCount == 0 && emptyPages < maxEmptyPages
}
