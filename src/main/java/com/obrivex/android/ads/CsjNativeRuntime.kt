/*
 * Reports whether the plugin library resolves; null, blank or thrown means unavailable.
 */
package com.obrivex.android.ads

internal fun csjNativeRuntimeAvailable(resolveLibrary: (String) -> String?): Boolean = try {
    !resolveLibrary("pangleflipped").isNullOrBlank()
} catch (_: Throwable) {
    false
}
