/*
 * Casts each emitted value to WorkPlayerState? and forwards downstream whether it is non-null.
 */
package com.obrivex.android.ui

import kotlinx.coroutines.flow.FlowCollector

private class WorkPlayerActiveCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as WorkPlayerState?) != null)
    }
}
