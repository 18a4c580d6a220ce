/*
 * Receives the intent that WeChat sends back and lets the SDK parse it. Any authorization response
 * is passed to WechatPayoutAuthorization, and then the activity closes. A first launch and a
 * redelivered intent take the same path. When no request is pending, the activity closes at once.
 */
package com.obrivex.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信授权回调 Activity，只把授权响应交给一次性内存状态。 */
class WechatPayoutCallbackActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val appId = WechatPayoutAuthorization.currentAppId() ?: run {
            finish()
            return
        }
        // Built for each intent with the pending app id. detach runs in finally, so it also
        // happens if handleIntent throws.
        val api = WXAPIFactory.createWXAPI(this, appId, true)
        try {
            if (!api.handleIntent(intent, this)) finish()
        } finally {
            api.detach()
        }
    }

    override fun onReq(request: BaseReq) = finish()

    override fun onResp(response: BaseResp) {
        if (response is SendAuth.Resp) {
            WechatPayoutAuthorization.response(response.state, response.code, response.errCode == BaseResp.ErrCode.ERR_OK)
        }
        finish()
    }
}
