/*
 * Shares the current honor list app-wide as a state flow; each accept replaces the whole list and
 * never merges with earlier values.
 */
package com.obrivex.android.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public object WorkHonorRegistry {
    private val mutable = MutableStateFlow<List<WorkHonor>>(emptyList())
    public val state: StateFlow<List<WorkHonor>> = mutable.asStateFlow()
    public fun accept(honors: List<WorkHonor>) { mutable.value = honors }
}
