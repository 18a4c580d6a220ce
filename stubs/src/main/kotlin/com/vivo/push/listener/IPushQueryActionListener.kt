// Stand-in for the vivo push SDK's query listener, which no registry serves.
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regId: String?)
    fun onFail(status: Int?)
}
