package com.obrivex.android.tools

/**
 * Told by write_file / edit_file about each file they write; the runtime installs the handler
 * that registers files under topics/<id>/outputs/<slug>/ as artifacts.
 */
object ArtifactObserver {
    @Volatile
    private var handler: ((absolutePath: String, tool: String) -> Unit)? = null

    fun setHandler(h: (absolutePath: String, tool: String) -> Unit) { handler = h }

    fun notifyWritten(path: String, tool: String) {
        runCatching { handler?.invoke(path, tool) }
    }
}
