/*
 * Lets code read the id of an AppListing through a property reference object private to this file.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import kotlin.jvm.internal.PropertyReference1Impl

private object PickControllerIdReference : PropertyReference1Impl(AppListing::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as AppListing).id
}
