/*
 * A stateless singleton function whose result never depends on its argument; every call returns
 * null.
 */
package com.obrivex.android.ui

/** 列表项的默认 contentType：始终为 null。 */
object PortalWorksNullLambda : Function1<Any?, Void?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") p: Any?): Void? = null
}
