package com.obrivex.android.ui

// Default content type for hosting list items: none.
private object PortalHostingNullContentType : (Any?) -> Any? {
    /**
     * Always null, so every hosting item shares one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
