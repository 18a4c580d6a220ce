package com.obrivex.android.ui

/**
 * IllegalStateException subclass carrying a fixed, user-facing message that asks to retry.
 */
internal class DiscoveryRequestTimeout : IllegalStateException("网络响应较慢，请重试")
