/*
 * Stores the receipt in app-private SharedPreferences. read rebuilds it from the saved
 * published-policies text and the saved account binding. write accepts only a value that
 * publishedStartupLegalReceipt returns unchanged, then commits synchronously.
 */
package com.obrivex.android.platform

import android.content.Context
import android.content.SharedPreferences
import com.obrivex.android.runtime.AndroidAppHolder

fun startupLegalReceiptStore(): StartupLegalReceiptStore = object : StartupLegalReceiptStore {
    // Resolved on every access; throws if the app context is not yet set.
    private val prefs: SharedPreferences get() = checkNotNull(AndroidAppHolder.appContext).getSharedPreferences("wovoon_startup_privacy", Context.MODE_PRIVATE)
    // 由已发布协议重建收据，并校验已保存的账号绑定
    override fun read() = publishedStartupLegalReceipt(prefs.getString("accepted_published_policies", null), prefs.getString("account_legal_bridge_v1", null))
    override fun write(value: String) {
        check(publishedStartupLegalReceipt(prefs.getString("accepted_published_policies", null), value) == value) { "启动协议已变化，请重新确认" }
        // commit returns false when the write fails, and check then throws.
        check(prefs.edit().putString("account_legal_bridge_v1", value).commit()) { "无法保存协议确认" }
    }
}
