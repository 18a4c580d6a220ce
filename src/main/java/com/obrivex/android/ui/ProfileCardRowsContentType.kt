/*
 * Returns null for every item, giving all profile card rows the same content type.
 */
package com.obrivex.android.ui

private object ProfileCardRowsContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
