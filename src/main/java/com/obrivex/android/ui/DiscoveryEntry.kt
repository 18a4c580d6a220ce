/*
 * Pairs an app listing with its discovery key.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

data class DiscoveryEntry(val key: String, val app: AppListing)
