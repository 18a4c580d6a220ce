/*
 * Holds the display fields for one artifact, including absolute and relative paths.
 */
package com.obrivex.android.ui

data class ArtifactUi(val name: String, val slug: String, val absolutePath: String, val relativePath: String, val summary: String)
