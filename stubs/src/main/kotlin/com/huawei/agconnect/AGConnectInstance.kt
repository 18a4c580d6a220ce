// Stand-in for Huawei AppGallery Connect (agconnect-core), which no registry serves: only the
// members the app calls. Push is a service that is not rebuilt; initialising records nothing.
package com.huawei.agconnect

object AGConnectInstance {
    fun initialize(context: android.content.Context, builder: AGConnectOptionsBuilder) = Unit
}

class AGConnectOptionsBuilder {
    fun setAppId(value: String) = this
    fun setClientId(value: String) = this
    fun setPackageName(value: String) = this
    fun setRoutePolicy(value: AGCRoutePolicy) = this
}

enum class AGCRoutePolicy { CHINA }
