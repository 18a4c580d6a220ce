/*
 * Writes CSV text to a file in the app cache and offers it to other apps through a share chooser.
 * Before writing, it deletes exports older than a day. A failure at any step ends in a toast.
 */
package com.obrivex.android.ui

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import com.obrivex.android.runtime.AndroidAppHolder
import java.io.File
import kotlin.io.writeText
import kotlin.text.Charsets

internal fun exportCreatorCsv(filename: String, content: String) {
    // Without an application context the function returns at once and shows no toast.
    val app = AndroidAppHolder.appContext ?: return
    runCatching {
        val directory = File(app.cacheDir, "creator-exports")
        directory.mkdirs()
        directory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        // Replaces path separators and other reserved characters, so "a/b:c.csv" becomes
        // "a_b_c.csv" and a slash cannot add a folder level.
        val safeName = filename.replace(Regex("""[/\\:*?"<>|]"""), "_")
        val file = File(directory, safeName)
        file.writeText(content, Charsets.UTF_8)
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
        // The ClipData also carries the URI, so the read grant reaches the receiving app. The
        // chooser adds NEW_TASK because it is started from a non-Activity context.
        intent.clipData = ClipData.newUri(app.contentResolver, filename, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.startActivity(
            Intent.createChooser(intent, "导出统计明细")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }.onFailure { showToast("导出失败，请重试") }
}
