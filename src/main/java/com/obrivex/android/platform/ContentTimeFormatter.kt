/*
 * Exposes formatContentTime as a reusable String-to-String function object.
 */
package com.obrivex.android.platform

private object ContentTimeFormatter : (String) -> String {
    override fun invoke(p1: String): String = formatContentTime(p1)
}
