/*
 * Property reference for AppListing.id; get returns the String id typed as Any?, as the override
 * requires.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import kotlin.jvm.internal.PropertyReference1Impl

private object ResultControllerIdReference : PropertyReference1Impl(AppListing::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as AppListing).id
}
