/*
 * Contract for WeChat authorization and payout confirmation, with an availability flag.
 */
package com.obrivex.android.ui

interface WechatPayoutLauncher {
    val available: Boolean
    suspend fun authorize(appId: String, state: String): String
    suspend fun confirm(appId: String, merchantId: String, packageInfo: String)
}
