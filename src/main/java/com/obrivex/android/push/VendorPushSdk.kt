/*
 * Declares the two suspending operations every vendor wrapper provides, plus a factory that picks
 * the wrapper from a provider name.
 */
package com.obrivex.android.push

import android.content.Context

interface VendorPushSdk {
    suspend fun registration(): String
    suspend fun setEnabled(enabled: Boolean)

    companion object {
        // The provider name must match exactly and is case-sensitive, so "oppo" is rejected.
        // Unknown names throw IllegalStateException through error.
        fun create(provider: String, context: Context): VendorPushSdk {
            return when (provider) {
                "HUAWEI" -> HuaweiPushSdk(context)
                "HONOR" -> HonorPushSdk(context)
                "XIAOMI" -> XiaomiPushSdk(context)
                "OPPO" -> OppoPushSdk(context)
                else -> error("Unsupported push provider")
            }
        }
    }
}
