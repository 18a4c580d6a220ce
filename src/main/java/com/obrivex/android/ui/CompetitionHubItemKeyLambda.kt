/*
 * Turns a list index into the key of the activity at that position, using the given key function.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PublicActivity

import kotlin.jvm.functions.Function1

class CompetitionHubItemKeyLambda(
    private val key: (PublicActivity) -> String,
    private val items: List<PublicActivity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
