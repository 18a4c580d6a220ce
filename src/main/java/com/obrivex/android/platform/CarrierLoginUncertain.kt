/*
 * An IllegalStateException subtype without constructor arguments, so every instance carries the
 * same message.
 */
package com.obrivex.android.platform

internal class CarrierLoginUncertain
    : IllegalStateException("")
