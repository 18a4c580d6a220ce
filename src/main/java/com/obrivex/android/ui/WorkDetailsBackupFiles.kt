/*
 * Abstracts importing a backup file and writing named text content out to a file.
 */
package com.obrivex.android.ui

internal interface WorkDetailsBackupFiles {
    fun importFile()
    fun exportFile(filename: String, content: String)
}
