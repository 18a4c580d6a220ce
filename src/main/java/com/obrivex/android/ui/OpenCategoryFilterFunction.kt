/*
 * Binds the view model and the two search holders so openCategoryFilter becomes a one-string
 * callback. The invoke argument goes last, after the holders the function may write.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

class OpenCategoryFilterFunction(
    private val vm: AppViewModel,
    private val searchExpanded: MutableState<Boolean>,
    private val searchInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openCategoryFilter(
            vm,
            searchExpanded,
            searchInput,
            p1,
        )
    }
}
