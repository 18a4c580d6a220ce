/*
 * Syncs creator flags with studio visibility: a hidden studio hides creator categories, while a
 * visible studio marks creator prepared and hides discovery categories.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

private fun updateCreatorCategories(
    creatorStudioVisible: MutableState<Boolean>,
    creatorCategoriesVisible: MutableState<Boolean>,
    creatorPrepared: MutableState<Boolean>,
    discoveryCategoriesVisible: MutableState<Boolean>
) {
    if (!creatorStudioVisible.value) {
        creatorCategoriesVisible.value = false
    } else {
        creatorPrepared.value = true
        discoveryCategoriesVisible.value = false
    }
}
