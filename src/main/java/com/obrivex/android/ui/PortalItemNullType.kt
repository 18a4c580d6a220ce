/*
 * Content-type function that returns null for every item it receives.
 */
package com.obrivex.android.ui

import kotlin.jvm.internal.Lambda

object PortalItemNullType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
