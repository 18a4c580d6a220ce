/*
 * Unwraps ContextWrapper base contexts until an Activity is found, returning null once a
 * non-wrapper context is reached.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun purchaseActivity(context: Context): Activity? {
    var current = context
    while (current !is Activity) current = (current as? ContextWrapper ?: return null).baseContext
    return current
}
