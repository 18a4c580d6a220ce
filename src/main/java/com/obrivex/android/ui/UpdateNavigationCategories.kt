/*
 * Hides both discovery and creator categories whenever navigation is hidden or search, login or
 * player is showing; otherwise it leaves both flags as they are, never setting them true.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun updateNavigationCategories(
    navigationVisible: Boolean,
    searchVisible: MutableState<Boolean>,
    loginVisible: MutableState<Boolean>,
    playerVisible: State<Boolean>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    creatorCategoriesVisible: MutableState<Boolean>
) {
    if (!navigationVisible || searchVisible.value || loginVisible.value || playerVisible.value) {
        discoveryCategoriesVisible.value = false
        creatorCategoriesVisible.value = false
    }
}
