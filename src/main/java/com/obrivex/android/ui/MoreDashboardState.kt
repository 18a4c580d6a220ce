/*
 * Holds an immutable snapshot of the dashboard: frequent works, featured listings and message
 * previews. The featured and message sections each carry their own loading flag and nullable error
 * text, alongside unread counts and login status.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.OfficialPickSlot

data class MoreDashboardState(
    val frequentWorks: List<FrequentWorkItem> = emptyList(),
    val featuredWorks: List<AppListing> = emptyList(),
    val featuredLoading: Boolean = false,
    val featuredError: String? = null,
    val messages: List<MoreMessagePreview> = emptyList(),
    val messagesLoading: Boolean = false,
    val messagesError: String? = null,
    val loggedIn: Boolean = false,
    val notificationUnreadCount: Long = 0,
    val directUnreadCount: Long = 0,
    val retryFeatured: () -> Unit = {},
    val retryMessages: () -> Unit = {},
    val frequentListings: Map<String, AppListing> = emptyMap(),
    val featuredSlots: List<OfficialPickSlot> = emptyList()
)
