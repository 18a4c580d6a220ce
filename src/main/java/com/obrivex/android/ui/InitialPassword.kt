/*
 * Returns the message for the first check a password and its confirmation fail, or null if every
 * check passes.
 */
package com.obrivex.android.ui

internal fun initialPasswordError(password: String, confirmation: String): String? =
    when {
        password.length !in 8..72 -> "登录密码至少 8 位，最多 72 位"
        password.encodeToByteArray().size > 72 -> "密码过长，请控制在 72 字节以内"
        password != confirmation -> "两次输入的密码不一致"
        else -> null
    }
