/*
 * Keeps one light-icons flag per owner in observable insertion order, matching owners by identity;
 * the last registered owner decides the status bar icons.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.mutableStateListOf

class ProfileStatusBarState {
    private val headers = mutableStateListOf<Pair<Any, Boolean>>()
    /**
     * Null when no owner is registered.
     */
    val lightIcons: Boolean? get() = headers.lastOrNull()?.second
    fun update(owner: Any, light: Boolean) {
        val index = headers.indexOfFirst { it.first === owner }
        // An existing owner keeps its place, so updating it never changes which owner is last.
        if (index < 0) headers.add(owner to light)
        else if (headers[index].second != light) headers[index] = owner to light
    }
    fun remove(owner: Any) {
        headers.removeAll { it.first === owner }
    }
}
