/*
 * Holds an id together with a status kept as a plain string.
 */
package com.obrivex.android.platform

data class CommunityDeletion(
    val id: String,
    val status: String,
)
