/*
 * Passes Huawei token refreshes to VendorPush.tokenChanged; the token value itself is ignored.
 */
package com.obrivex.android.push

import com.huawei.hms.push.HmsMessageService

class WovoonHuaweiMessageService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        VendorPush.tokenChanged(applicationContext)
    }
}
