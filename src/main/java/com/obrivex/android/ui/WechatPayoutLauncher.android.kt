/*
 * Finds the Activity behind the Compose context and builds a launcher that opens WeChat from it:
 * authorize sends a SendAuth request, and confirm sends a requestMerchantTransfer business view.
 * Both methods first pass launchHost's checks. They then create and register a WeChat API object,
 * send the request, and detach it in a finally block. authorize suspends on a continuation stored
 * through WechatPayoutAuthorization until it is resumed elsewhere, fails, or 120 seconds pass.
 * confirm returns once the request has been sent.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.obrivex.android.StartupPrivacyConsent
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Follows baseContext through nested ContextWrappers until it reaches an Activity, and returns
 * null if the chain ends at some other context, such as an application context.
 */
private fun activity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> activity(context.baseContext)
    else -> null
}

@Composable
fun rememberWechatPayoutLauncher(): WechatPayoutLauncher {
    val host = LocalContext.current.let(::activity)
    // Keyed on host, so the launcher object is rebuilt only when the resolved Activity changes.
    return remember(host) {
        object : WechatPayoutLauncher {
            /**
             * This only reports whether an Activity was found; launchHost still rejects a
             * finishing or destroyed page and a missing privacy consent.
             */
            override val available: Boolean get() = host != null

            // Only the WeChat app id registered for this App may be launched, and only from a live, consented page.
            private fun launchHost(appId: String): Activity {
                check(appId == "wx0000000000000000" && Regex("wx[A-Za-z0-9]{16}").matches(appId)) { "微信应用标识与当前 App 不一致" }
                val activity = checkNotNull(host) { "当前页面无法打开微信" }
                check(!activity.isFinishing && !activity.isDestroyed && StartupPrivacyConsent.isAccepted(activity)) { "请先完成隐私确认后重试" }
                return activity
            }

            /**
             * When the timeout expires, the suspended call is cancelled, so invokeOnCancellation
             * removes the pending entry.
             */
            override suspend fun authorize(appId: String, state: String): String = withTimeout(120_000) {
                val activity = launchHost(appId)
                // state must be exactly 64 lowercase hex characters; anything else throws
                // IllegalArgumentException before any pending entry exists.
                require(Regex("[a-f0-9]{64}").matches(state))
                suspendCancellableCoroutine { continuation ->
                    val pending = WechatPayoutAuthorization.Pending(appId, state, continuation)
                    try {
                        WechatPayoutAuthorization.begin(pending)
                    } catch (error: Exception) {
                        // If begin throws, the coroutine fails with that error and WeChat is never
                        // opened.
                        if (continuation.isActive) continuation.resumeWithException(error)
                        return@suspendCancellableCoroutine
                    }
                    try {
                        // This is registered only after begin succeeds, so a cancellation or
                        // timeout removes the entry that was actually stored.
                        continuation.invokeOnCancellation { WechatPayoutAuthorization.remove(pending) }
                        val wechat = WXAPIFactory.createWXAPI(activity, appId, true)
                        try {
                            check(wechat.registerApp(appId) && wechat.isWXAppInstalled) { "请先安装微信" }
                            val request = SendAuth.Req().apply {
                                scope = "snsapi_userinfo"
                                this.state = state
                            }
                            check(wechat.sendReq(request)) { "微信未能打开，请重试" }
                        } finally {
                            wechat.detach()
                        }
                    } catch (error: Exception) {
                        // Any launch failure removes the pending entry before failing the
                        // coroutine; the isActive guard skips resuming a continuation that was
                        // already cancelled.
                        WechatPayoutAuthorization.remove(pending)
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            }

            override suspend fun confirm(appId: String, merchantId: String, packageInfo: String) {
                val activity = launchHost(appId)
                // merchantId must be 6 to 20 digits, and packageInfo must be non-blank and at most
                // 1024 characters.
                require(Regex("[0-9]{6,20}").matches(merchantId))
                require(packageInfo.isNotBlank() && packageInfo.length <= 1024)
                val wechat = WXAPIFactory.createWXAPI(activity, appId, true)
                try {
                    check(wechat.registerApp(appId) && wechat.isWXAppInstalled) { "请先安装微信" }
                    // Installed WeChat versions that report a support level below this threshold
                    // are rejected.
                    check(wechat.wxAppSupportAPI >= 671100211) { "请升级微信后确认收款" }
                    val request = WXOpenBusinessView.Req().apply {
                        businessType = "requestMerchantTransfer"
                        query = wechatPayoutQuery(appId, merchantId, packageInfo)
                    }
                    check(wechat.sendReq(request)) { "未能打开微信，请刷新原单后重试" }
                } finally {
                    wechat.detach()
                }
            }
        }
    }
}
