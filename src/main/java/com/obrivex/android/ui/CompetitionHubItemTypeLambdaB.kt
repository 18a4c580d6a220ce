/*
 * Turns a list index into the content type of the listing at that position, using the given
 * function.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

import kotlin.jvm.functions.Function1

class CompetitionHubItemTypeLambdaB(
    private val contentType: (AppListing) -> Any?,
    private val items: List<AppListing>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
