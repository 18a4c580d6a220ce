/*
 * Reports whether a placement token stays held; the default says no.
 */
package com.obrivex.android.ui

interface DiscoveryAdSession {
    fun retainPlacement(token: String) = false
}
