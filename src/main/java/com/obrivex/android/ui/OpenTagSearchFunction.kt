/*
 * Fixes the view model and both search holders so openTagSearch can be handed around as a (String)
 * -> Unit. The incoming string is forwarded as the final argument.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

class OpenTagSearchFunction(
    private val vm: AppViewModel,
    private val searchExpanded: MutableState<Boolean>,
    private val searchInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openTagSearch(
            vm,
            searchExpanded,
            searchInput,
            p1,
        )
    }
}
