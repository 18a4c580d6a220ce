/*
 * Defines keyed string and long storage. The sensitive-string methods fall back to the plain ones,
 * and the strict getter to the sensitive one, unless an implementation overrides them.
 */
package com.obrivex.android.platform

interface KeyValueStore {
    fun getString(key: String): String?

    fun getSensitiveString(key: String): String? = getString(key)

    fun getSensitiveStringStrict(key: String): String? = getSensitiveString(key)

    fun putString(key: String, value: String)

    fun putSensitiveString(key: String, value: String) = putString(key, value)

    fun remove(key: String)

    fun removeSensitiveString(key: String) = remove(key)

    fun getLong(key: String, defaultValue: Long): Long

    fun putLong(key: String, value: Long)
}
