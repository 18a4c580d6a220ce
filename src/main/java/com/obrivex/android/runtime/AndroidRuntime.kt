/*
 * Builds the Android AppRuntime inside a builder passed to a RuntimeSlot that is created with
 * Dispatchers.IO. The builder stores the application context for AndroidDataDir and puts the
 * workspace under filesDir/obrivex. It backs the key-value store with private SharedPreferences
 * and tags the runtime as "android".
 */
package com.obrivex.android.runtime

import android.content.Context
import com.obrivex.android.persistence.AndroidDataDir
import com.obrivex.android.persistence.WorkspaceLayout
import com.obrivex.android.platform.AndroidKeyValueStore
import com.obrivex.android.platform.KeyValueStore
import kotlinx.coroutines.Dispatchers
import okio.Path.Companion.toPath

internal object AndroidRuntime {
    private val runtime = RuntimeSlot<AppRuntime>(Dispatchers.IO)

    suspend fun get(context: Context): AppRuntime =
        runtime.get {
            // Using the application context, not the Context passed in, keeps the stored reference
            // tied to the app rather than to a shorter-lived component.
            val applicationContext = context.applicationContext
            AndroidDataDir.appContext = applicationContext
            // All workspace data lives in a "obrivex" subdirectory of the app's private files
            // directory.
            val layout = WorkspaceLayout(applicationContext.filesDir.absolutePath.toPath().resolve("obrivex"))
            // Both the preferences file and the workspace directory are named "obrivex";
            // MODE_PRIVATE limits the file to this app.
            val keyValueStore: KeyValueStore =
                AndroidKeyValueStore(
                    applicationContext.getSharedPreferences("obrivex", Context.MODE_PRIVATE),
                )

            AppRuntime(
                layout = layout,
                store = keyValueStore,
                deviceTag = "android",
            ).initializeOrClose()
        }
}
