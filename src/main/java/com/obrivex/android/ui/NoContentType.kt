/*
 * Returns null for every item, giving list items no content type.
 */
package com.obrivex.android.ui

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
