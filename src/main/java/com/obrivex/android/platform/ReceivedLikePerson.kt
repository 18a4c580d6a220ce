/*
 * Immutable record of one like: its id, the actor's details and a creation timestamp, all as
 * strings.
 */
package com.obrivex.android.platform

data class ReceivedLikePerson(
    val id: String,
    val actorId: String,
    val actorName: String,
    val actorAvatarUrl: String,
    val createdAt: String,
)
