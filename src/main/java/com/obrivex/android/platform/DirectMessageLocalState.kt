/*
 * Marks a message's local delivery state: synced, sending or failed.
 */
package com.obrivex.android.platform

enum class DirectMessageLocalState {
    Synced,
    Sending,
    Failed,
}
