/*
 * Grep file-size limit and a zero-byte test for binary content.
 */
package com.obrivex.android.tools

private const val MAX_GREP_FILE_BYTES = 512 * 1024
/**
 * Only the first 1024 bytes are checked; a single zero byte marks the content as binary.
 */
internal fun looksBinary(bytes: ByteArray): Boolean = bytes.take(1024).any { it.toInt() == 0 }
