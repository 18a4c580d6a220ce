package com.obrivex.android.ui

/**
 * Describes a feed page by an optional work index and an optional ad token.
 */
data class RecommendationFeedPage(val workIndex: Int? = null, val adToken: String? = null)
