/*
 * Pairs a carrier login state string with an optional PlatformAuthInfo session.
 */
package com.obrivex.android.platform

class CarrierLoginStatus(val state: String, val session: PlatformAuthInfo?)
