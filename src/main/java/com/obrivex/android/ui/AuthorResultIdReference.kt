/*
 * Reflective property reference to the id of a SearchCreator, usable wherever a KProperty1 is
 * expected.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.SearchCreator
import kotlin.jvm.internal.PropertyReference1Impl

private object AuthorResultIdReference : PropertyReference1Impl(SearchCreator::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as SearchCreator).id
}
