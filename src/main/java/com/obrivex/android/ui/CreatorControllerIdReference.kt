/*
 * Property reference reading SearchCreator.id; get fails with a cast error for any receiver that
 * is not a SearchCreator.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.SearchCreator
import kotlin.jvm.internal.PropertyReference1Impl

private object CreatorControllerIdReference : PropertyReference1Impl(SearchCreator::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SearchCreator).id
}
