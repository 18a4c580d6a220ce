/*
 * Queues an APK download through the system DownloadManager with a completion notification, then
 * shows a toast once the task exists; supportsWorkApkDownload reports true unconditionally.
 */
package com.obrivex.android.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.obrivex.android.runtime.AndroidAppHolder

fun supportsWorkApkDownload() = true

fun enqueueWorkApkDownload(url: String, title: String) {
    // Throws IllegalStateException until AndroidAppHolder has an app context.
    val context = AndroidAppHolder.appContext ?: error("下载服务尚未就绪")
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // Every character other than letters, digits, underscore and hyphen becomes an underscore, so
    // "My App v1.2" becomes "My_App_v1_2"; an empty title falls back to "wovoon".
    val display = title
        .replace(Regex("[^\\p{L}\\p{N}_-]"), "_")
        .take(60)
        .ifBlank { "wovoon" }
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle("$title · APK")
        .setDescription("本地下载，可在系统下载列表查看进度或重试")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    // The millisecond timestamp keeps repeated downloads of the same title from sharing a file
    // name.
    val fileName = "$display-${System.currentTimeMillis()}.apk"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
    } else {
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
    }
    // enqueue returns the new download id, and a non-positive id is treated as failure.
    check(manager.enqueue(request) > 0L) { "无法创建下载任务，请重试" }
    showToast("已加入系统下载，可在通知栏查看进度")
}
