/*
 * Lazily builds a key-value store over private SharedPreferences and reuses it on later calls.
 */
package com.obrivex.android.platform

import android.content.Context
import com.obrivex.android.runtime.AndroidAppHolder

private var cachedStore: KeyValueStore? = null

fun uiKeyValueStore(): KeyValueStore {
    return cachedStore ?: run {
        // Fails with IllegalStateException when no app context is set; nothing is cached in that
        // case.
        val context = AndroidAppHolder.appContext
            ?: error("AndroidAppHolder.appContext 未初始化")
        val prefs = context.getSharedPreferences("obrivex", Context.MODE_PRIVATE)
        AndroidKeyValueStore(prefs).also { cachedStore = it }
    }
}
