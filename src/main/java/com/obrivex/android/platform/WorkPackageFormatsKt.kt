/*
 * Derives a platform's package format from a download reference's file name. It returns the first
 * matching extension in upper case, or an empty string for an unknown platform or when nothing
 * matches.
 */
@file:JvmName("WorkPackageFormatsKt")

package com.obrivex.android.platform

import java.util.Locale

fun workPackageFormat(reference: String, platform: String): String {
  // 只看路径最后一段，忽略查询参数和片段。
  val path = reference.substringBefore('?').substringBefore('#')
      .substringAfterLast('/').lowercase()
  val candidates = when (platform) {
    "android"  -> listOf("apk")
    "windows"  -> listOf("exe", "msi", "zip")
    "mac"      -> listOf("tar.gz", "dmg", "pkg", "zip", "tgz")
    else       -> return ""
  }
  // The list order decides ties, so "app.tar.gz" on mac gives "TAR.GZ" because "tar.gz" is checked
  // before "tgz".
  return candidates.firstOrNull { path.endsWith(".$it") }?.uppercase().orEmpty()
}
