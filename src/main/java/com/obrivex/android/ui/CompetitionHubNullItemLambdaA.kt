/*
 * A function on an activity that ignores its argument and always returns null.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.PublicActivity

import kotlin.jvm.functions.Function1

object CompetitionHubNullItemLambdaA : Function1<PublicActivity, Nothing?> {
    override fun invoke(activity: PublicActivity): Nothing? = null
}
