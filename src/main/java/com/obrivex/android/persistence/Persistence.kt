/*
 * Shares the platform's system file system across persistence code.
 */
package com.obrivex.android.persistence

import okio.FileSystem

val FS: FileSystem = FileSystem.SYSTEM
