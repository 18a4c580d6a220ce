/*
 * Connects a suspending login call to a callback-driven carrier number-auth SDK. authorize checks
 * consent, config, package signature and activity state, then suspends while the SDK shows its
 * page and reports a token through listener callbacks. State changes run on the main thread. A
 * generation counter tags each attempt so stale callbacks are dropped, and a companion-wide owner
 * keeps a second launcher out until the previous SDK session ends. cancel and finish are the two
 * exits: cancel only retires the attempt while an SDK request is in flight, leaving finish to tear
 * down once the SDK answers.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.obrivex.android.StartupPrivacyConsent
import com.obrivex.android.platform.CarrierLoginCancelled
import com.obrivex.android.platform.CarrierLoginConfig
import java.security.MessageDigest
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AndroidCarrierLoginLauncher(
    private val context: Context
) : CarrierLoginLauncher {
    override val platform: String = "android"
    /**
     * True only when the package name matches PACKAGE and the signing certificate check passes.
     */
    override val supported: Boolean
        get() = context.packageName == PACKAGE && hasRegisteredSignature()

    /**
     * The SDK instance for the current attempt; cleanup detaches its listeners and sets this back
     * to null.
     */
    private var helper: PhoneNumberAuthHelper? = null
    private var active: CancellableContinuation<String>? = null
    /**
     * Incremented at each start and teardown, so a callback holding an older value finds a
     * mismatch and does nothing.
     */
    private var generation: Long = 0
    /**
     * While true, cancel must not tear the SDK down, because a result is still expected.
     */
    private var sdkRequestPending = false
    private var authorizationSubmitted = false
    /**
     * Set by cancel when the caller was already released but the SDK still owes a result; finish
     * accepts that late result only to clean up.
     */
    private var retired = false

    override suspend fun authorize(config: CarrierLoginConfig): String = withContext(Dispatchers.Main.immediate) {
        if (!StartupPrivacyConsent.isAccepted(context)) error("")
        if (!config.enabled || config.platform != platform || config.schemeCode != SCHEME) {
            error("本机号码登录配置不匹配，请选择其他登录方式")
        }
        if (!supported) error("当前测试安装包未开通本机号码登录，请使用短信或密码登录")
        val activity = context.activity() ?: error("登录页面已关闭，请重新打开")
        if (activity.isFinishing || activity.isDestroyed) error("登录页面已关闭，请重新打开")
        // Allows one outstanding attempt per instance; sdkOwner below applies the same limit
        // across all instances.
        check(active == null) { "正在等待本机号码授权" }
        check(sdkOwner == null) { "上次授权正在结束，请稍候或使用短信登录" }
        suspendCancellableCoroutine { continuation ->
            sdkOwner = this@AndroidCarrierLoginLauncher
            generation += 1
            val operation = generation
            active = continuation
            retired = false
            sdkRequestPending = true
            authorizationSubmitted = false
            // onTokenSuccess also carries intermediate status codes, so only some codes end the
            // attempt.
            val listener = object : TokenResultListener {
                override fun onTokenSuccess(raw: String?) {
                    val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
                    when (json?.optString("code")) {
                        "" -> activity.runOnUiThread {
                            // For this status code, the SDK is no longer busy. If cancel already
                            // retired the attempt, it is finished now with a cancellation so the
                            // SDK is released.
                            if (generation == operation && !authorizationSubmitted) {
                                sdkRequestPending = false
                                if (retired) {
                                    finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.failure(CarrierLoginCancelled()))
                                }
                            }
                        }
                        "" -> {
                            // A success with a blank token is reported as unavailable rather than
                            // as success.
                            val token = json!!.optString("token")
                            if (token.isNotBlank()) finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.success(token))
                            else finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.failure(unavailable()))
                        }
                    }
                }

                override fun onTokenFailed(raw: String?) {
                    // Unparseable failure payloads yield a null code, which is not in
                    // CANCEL_CODES, so they surface as unavailable.
                    val code = runCatching { JSONObject(raw.orEmpty()).optString("code") }.getOrNull()
                    if (code in CANCEL_CODES) finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.failure(CarrierLoginCancelled()))
                    else finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.failure(unavailable()))
                }
            }
            continuation.invokeOnCancellation {
                activity.runOnUiThread {
                    // The identity check stops an old cancellation handler from cancelling a newer
                    // attempt.
                    if (generation == operation && active === continuation) cancel()
                }
            }
            // If the coroutine was cancelled before setup finished, the state set above is rolled
            // back. The generation is bumped so no callback can act on this attempt.
            if (!continuation.isActive) {
                active = null
                retired = false
                sdkRequestPending = false
                generation += 1
                if (sdkOwner === this@AndroidCarrierLoginLauncher) sdkOwner = null
                return@suspendCancellableCoroutine
            }
            try {
                PhoneNumberAuthHelper.getInstance(activity, listener).also { auth ->
                    helper = auth
                    auth.reporter.setLoggerEnable(false)
                    auth.reporter.setUploadEnable(false)
                    auth.prohibitUseUtdid()
                    auth.setAuthListener(listener)
                    auth.setAuthSDKInfo(config.sdkInfo)
                    auth.userControlAuthPageCancel()
                    // UI events are posted to the main thread and ignored once the attempt is
                    // stale or retired.
                    auth.setUIClickListener(AuthUIControlClickListener { code, _, data ->
                        activity.runOnUiThread {
                            if (generation != operation || retired) return@runOnUiThread
                            // Record that the user has submitted the authorization request.
                            when (code) {
                                "" -> {
                                    authorizationSubmitted = true
                                    sdkRequestPending = true
                                }
                                "" -> if (runCatching { JSONObject(data.orEmpty()).optBoolean("isChecked") }.getOrDefault(false)) {
                                    authorizationSubmitted = true
                                    sdkRequestPending = true
                                }
                            }
                            // Cancel codes from the auth page end the attempt through the same
                            // path as a caller cancel.
                            if (code in CANCEL_CODES) cancel()
                        }
                    })
                    auth.setAuthUIConfig(
                        AuthUIConfig.Builder()
                            .setNavText("本机号码登录")
                            .setLogoHidden(true)
                            .setLogBtnText("一键登录本机号码")
                            .setSwitchAccHidden(false)
                            .setSwitchAccText("使用其他登录方式")
                            .setCheckboxHidden(false)
                            .setPrivacyState(false)
                            .setSloganHidden(false)
                            .setAppPrivacyOne("用户服务协议", "https://www.company.example".trimEnd(*charArrayOf()) + "/legal/TERMS")
                            .setAppPrivacyTwo("", "https://www.company.example".trimEnd(*charArrayOf()) + "/legal/PRIVACY")
                            .create(),
                    )
                    // Setup may have triggered a cancel, so the token request is made only if this
                    // attempt is still the live one; otherwise the helper is released.
                    if (generation == operation && active === continuation && continuation.isActive) {
                        auth.getLoginToken(activity, 8000)
                    } else cleanup()
                }
            } catch (_: Exception) {
                // Any exception during SDK setup ends the attempt as unavailable.
                finish(activity, this@AndroidCarrierLoginLauncher, operation, continuation, Result.failure(unavailable()))
            }
        }
    }

    /**
     * Returns without effect when no activity can be found or no attempt is active.
     */
    override fun cancel() {
        val activity = context.activity() ?: return
        activity.runOnUiThread {
            val pending = active ?: return@runOnUiThread
            active = null
            // While the SDK is busy, the page is asked to close and the instance stays owned until
            // finish runs on the SDK's answer. Otherwise it is torn down at once.
            if (sdkRequestPending) {
                // The SDK request is still in flight; retire this instance
                // until the SDK reports its result.
                retired = true
                runCatching { helper?.quitLoginPage() }
            } else {
                generation += 1
                cleanup()
                if (sdkOwner === this) sdkOwner = null
            }
            // The caller is released immediately in both branches. isActive is false when this
            // runs from the coroutine's own cancellation, so there is no second resume.
            if (pending.isActive) pending.resumeWithException(CarrierLoginCancelled())
        }
    }

    private fun finish(
        activity: Activity,
        launcher: AndroidCarrierLoginLauncher,
        operation: Long,
        continuation: CancellableContinuation<String>,
        result: Result<String>,
    ) {
        activity.runOnUiThread {
            // Proceeds for the live attempt, or for a retired one whose continuation was already
            // resumed by cancel.
            if (generation != operation || (active !== continuation && !retired)) return@runOnUiThread
            active = null
            retired = false
            sdkRequestPending = false
            generation += 1
            cleanup()
            if (sdkOwner === launcher) sdkOwner = null
            // A retired continuation is no longer active, so only the teardown happens.
            if (continuation.isActive) continuation.resumeWith(result)
        }
    }

    /**
     * Each SDK call is wrapped so that one failing call does not skip the rest.
     */
    private fun cleanup() {
        val auth = helper ?: return
        helper = null
        runCatching { auth.setAuthListener(null) }
        runCatching { auth.setUIClickListener(null) }
        runCatching { auth.quitLoginPage() }
        runCatching { auth.clearPreInfo() }
    }

    private fun hasRegisteredSignature(): Boolean = runCatching {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            packageInfo.signatures
        }
        // Requires exactly one signer whose certificate digest, as lowercase-independent hex built
        // per byte, equals CERTIFICATE_MD5. Any exception, such as a lookup failure, yields false.
        signers != null && signers.size == 1 && signers.any { signature ->
            MessageDigest.getInstance("").digest(signature.toByteArray())
                .joinToString("") { "".format(it.toInt() and 0xff) } == CERTIFICATE_MD5
        }
    }.getOrDefault(false)

    private fun unavailable(): IllegalStateException = IllegalStateException("")

    private companion object {
        const val PACKAGE = ""
        const val CERTIFICATE_MD5 = ""
        const val SCHEME = ""
        val CANCEL_CODES = setOf("", "", "", "")
        // Shared by every launcher instance. It is set when an attempt starts and cleared only by
        // finish, the non-pending branch of cancel, or the early-abort path.
        var sdkOwner: AndroidCarrierLoginLauncher? = null
    }
}
