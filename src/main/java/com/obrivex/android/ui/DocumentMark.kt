/*
 * Two marks with the same tag and attributes stay unequal, because each gets a random identity by
 * default.
 */
package com.obrivex.android.ui

import kotlin.random.Random

internal data class DocumentMark(val tag: String, val attributes: Map<String, String> = emptyMap(), val identity: Long = Random.nextLong())
