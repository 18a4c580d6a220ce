/*
 * Storage for one serialized startup receipt string, read and replaced whole.
 */
package com.obrivex.android.platform

interface StartupLegalReceiptStore {
    fun read(): String?
    fun write(value: String)
}
