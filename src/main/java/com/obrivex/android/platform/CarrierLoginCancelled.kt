/*
 * Signals a cancelled carrier login as a CancellationException with a fixed message.
 */
package com.obrivex.android.platform

import java.util.concurrent.CancellationException

internal class CarrierLoginCancelled : CancellationException("已取消本机号码登录")
