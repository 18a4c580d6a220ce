/*
 * One built file of a release, with size and SHA-256 digest.
 */
package com.obrivex.android.platform

data class CreatorReleaseArtifact(
    val kind: String,
    val versionName: String,
    val status: String,
    val fileSize: Long,
    val sha256: String
)
