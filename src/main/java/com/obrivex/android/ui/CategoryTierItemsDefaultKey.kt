/*
 * A one-argument function object that returns null for any input.
 */
package com.obrivex.android.ui

import kotlin.jvm.internal.Lambda

public object CategoryTierItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
