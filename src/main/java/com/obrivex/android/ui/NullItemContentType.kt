/*
 * A content-type function that ignores its item and always returns null.
 */
package com.obrivex.android.ui

private object NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
