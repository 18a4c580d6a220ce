/*
 * Holds one creator search result, whose avatar is either an absolute URL or empty.
 */
package com.obrivex.android.platform

data class SearchCreator(
    val id: String,
    val name: String,
    val avatar: String,
    val summary: String,
)
