/*
 * Supplies controllers a clock function backed by elapsedRealtimeMillis, read at each call.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.elapsedRealtimeMillis

internal val ComplianceController.now: () -> Long get() = ::elapsedRealtimeMillis
