/*
 * Names the search landing page and its four list views.
 */
package com.obrivex.android.ui

internal enum class SearchView { Landing, Hot, Picks, Creators, Results }
