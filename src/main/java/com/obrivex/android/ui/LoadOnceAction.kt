/*
 * Singleton function object whose invocation does nothing and returns Unit.
 */
package com.obrivex.android.ui

// No-op action.
internal object LoadOnceAction : () -> Unit {
    override fun invoke() = Unit
}
