/*
 * Adapts any search controller into a function value that calls its more().
 */
package com.obrivex.android.ui

private class SearchMoreReference(private val controller: SearchContentController<*>) : () -> Unit {
    override fun invoke() {
        controller.more()
    }
}
