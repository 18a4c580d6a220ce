/*
 * Holds one shared feed ad policy, built on first use from the UI key-value store.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.uiKeyValueStore

internal object FeedAds {
    val policy: FeedAdPolicy by lazy { FeedAdPolicy(uiKeyValueStore()) }
}
