// Stand-in for the carrier one-tap sign-in SDK (com.mobile.auth.gatewayauth), which no registry
// serves and which needs a SIM and the carrier's network. It draws no authorization page: asked for
// a login token it reports the page as shown and then hands the listener a fresh token, so the app
// runs on to its own server's carrier endpoints.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface TokenResultListener {
    fun onTokenSuccess(raw: String?)
    fun onTokenFailed(raw: String?)
}

fun interface AuthUIControlClickListener {
    fun onClick(code: String?, context: Context?, data: String?)
}

class AuthUIConfig private constructor() {
    class Builder {
        fun setNavText(text: String?) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setLogBtnText(text: String?) = this
        fun setSwitchAccHidden(hidden: Boolean) = this
        fun setSwitchAccText(text: String?) = this
        fun setCheckboxHidden(hidden: Boolean) = this
        fun setPrivacyState(checked: Boolean) = this
        fun setSloganHidden(hidden: Boolean) = this
        fun setAppPrivacyOne(name: String?, url: String?) = this
        fun setAppPrivacyTwo(name: String?, url: String?) = this
        fun create() = AuthUIConfig()
    }
}

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {
    class Reporter {
        fun setLoggerEnable(enabled: Boolean) = Unit
        fun setUploadEnable(enabled: Boolean) = Unit
    }

    val reporter = Reporter()
    private var sdkInfo: String? = null
    private var pageShown = false

    fun prohibitUseUtdid() = Unit
    fun setAuthListener(listener: TokenResultListener?) { this.listener = listener }
    fun setAuthSDKInfo(info: String?) { sdkInfo = info }
    fun userControlAuthPageCancel() = Unit
    fun setUIClickListener(listener: AuthUIControlClickListener?) = Unit
    fun setAuthUIConfig(config: AuthUIConfig?) = Unit

    /** Shows the (absent) page, then answers with a token, on the main thread as the SDK does. */
    fun getLoginToken(context: Context?, timeoutMillis: Int) {
        val main = Handler(Looper.getMainLooper())
        if (sdkInfo.isNullOrBlank()) {
            main.post { listener?.onTokenFailed("""{"code":"$CODE_FAILED","msg":"sdk info missing"}""") }
            return
        }
        pageShown = true
        main.post { listener?.onTokenSuccess("""{"code":"$CODE_PAGE_SHOWN"}""") }
        main.post { if (pageShown) listener?.onTokenSuccess("""{"code":"$CODE_TOKEN","token":"${UUID.randomUUID()}"}""") }
    }

    fun quitLoginPage() { pageShown = false }
    fun clearPreInfo() = Unit

    companion object {
        const val CODE_TOKEN = "600000"
        const val CODE_PAGE_SHOWN = "600001"
        const val CODE_FAILED = "600011"

        fun getInstance(context: Context?, listener: TokenResultListener?) = PhoneNumberAuthHelper(listener)
    }
}
