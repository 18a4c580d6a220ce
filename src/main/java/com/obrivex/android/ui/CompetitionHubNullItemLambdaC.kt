/*
 * A function on a listing that ignores its argument and always returns null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

import kotlin.jvm.functions.Function1

object CompetitionHubNullItemLambdaC : Function1<AppListing, Nothing?> {
    override fun invoke(listing: AppListing): Nothing? = null
}
