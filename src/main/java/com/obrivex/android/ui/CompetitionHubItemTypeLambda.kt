/*
 * Turns a list index into the content type of the activity at that position, using the given
 * function.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PublicActivity

import kotlin.jvm.functions.Function1

class CompetitionHubItemTypeLambda(
    private val contentType: (PublicActivity) -> Any?,
    private val items: List<PublicActivity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
