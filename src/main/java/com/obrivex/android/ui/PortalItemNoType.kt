package com.obrivex.android.ui

// Default content type for the rows: every row shares the same (null) type.
private val PortalItemNoType: (Any?) -> Any? = { null }
