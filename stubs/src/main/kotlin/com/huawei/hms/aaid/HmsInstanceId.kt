// Stand-in for Huawei HMS push (push/aaid), which no registry serves: only the members the app
// calls. There is no HMS Core here, so no token is ever issued.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String? = null

    companion object {
        fun getInstance(context: Context) = HmsInstanceId()
    }
}
