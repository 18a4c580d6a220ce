/*
 * Declares two fixed reaction kinds: Like and Favorite.
 */
package com.obrivex.android.ui

enum class WorkReactionKind { Like, Favorite }
