/*
 * Pairs an id with a reaction kind as a value-equal, hashable key.
 */
package com.obrivex.android.ui

data class WorkReactionKey(val id: String, val kind: WorkReactionKind)
