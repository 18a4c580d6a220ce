// Stand-in for the OPPO / Heytap push SDK's callbacks, which no registry serves.
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(responseCode: Int, registrationId: String?, packageName: String?, callBackResult: String?)
    fun onUnRegister(responseCode: Int, packageName: String?, callBackResult: String?)
    fun onSetPushTime(responseCode: Int, pushTime: String?)
    fun onGetPushStatus(responseCode: Int, status: Int)
    fun onGetNotificationStatus(responseCode: Int, status: Int)
    fun onError(responseCode: Int, errorMessage: String?, packageName: String?, callBackResult: String?)
}

interface ISetAppNotificationCallBackService {
    fun onSetAppNotificationSwitch(responseCode: Int)
}
