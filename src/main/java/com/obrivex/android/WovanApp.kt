/*
 * The Application class wraps its base context in NoPackageObservationContext before anything else
 * uses it. onCreate then publishes itself as AndroidAppHolder.appContext and restores the push
 * components.
 */
package com.obrivex.android

import android.app.Application
import android.content.Context
import com.obrivex.android.privacy.NoPackageObservationContext
import com.obrivex.android.push.AndroidPush
import com.obrivex.android.runtime.AndroidAppHolder

class WovanApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(NoPackageObservationContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        AndroidAppHolder.appContext = this
        // This runs after appContext is set, so the push restore can already reach it.
        AndroidPush.restoreComponents(this)
    }
}
