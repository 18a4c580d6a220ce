/*
 * Passes Honor token refreshes to VendorPush.tokenChanged; the token value itself is ignored.
 */
package com.obrivex.android.push

import com.hihonor.push.sdk.HonorMessageService

class WovoonHonorMessageService : HonorMessageService() {
    override fun onNewToken(token: String?) {
        VendorPush.tokenChanged(applicationContext)
    }
}
