/*
 * Holds one package format string per platform, each empty by default.
 */
package com.obrivex.android.platform

data class WorkPackageFormats(
  val android: String = "",
  val windows: String = "",
  val mac: String = "",
)
