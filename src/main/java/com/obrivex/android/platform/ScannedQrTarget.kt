/*
 * The interface is sealed, so a when over both cases can be exhaustive.
 */
package com.obrivex.android.platform

/** 扫码结果的两种跳转目标。 */
sealed interface ScannedQrTarget {
    data class Work(val slug: String) : ScannedQrTarget
    data class WebLogin(val ticket: QrWebLoginTicket) : ScannedQrTarget
}
