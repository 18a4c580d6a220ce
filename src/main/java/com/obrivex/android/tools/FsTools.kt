/*
 * Limits on write size and on lines, bytes and characters read.
 */
package com.obrivex.android.tools

private const val MAX_WRITE_BYTES = 2 * 1024 * 1024 // 2048KB
private const val MAX_READ_LINES = 1000
private const val MAX_READ_BYTES = 1 * 1024 * 1024
private const val MAX_READ_CHARS = 40000
private const val DEFAULT_READ_LINES = 400
