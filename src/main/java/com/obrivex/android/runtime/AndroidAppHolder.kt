/*
 * Holds a process-wide Context that stays null until set; @Volatile makes writes visible to other
 * threads.
 */
package com.obrivex.android.runtime

import android.content.Context

object AndroidAppHolder {
    @Volatile
    var appContext: Context? = null
}
