/*
 * Turns a list index into the key of the listing at that position, using the given key function.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

import kotlin.jvm.functions.Function1

class CompetitionHubItemKeyLambdaB(
    private val key: (AppListing) -> String,
    private val items: List<AppListing>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
