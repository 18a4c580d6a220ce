/*
 * Immutable capture of a preview's playback state and video size.
 */
package com.obrivex.android.ui

internal data class PreviewSnapshot(
    val playing: Boolean,
    val position: Long,
    val width: Int,
    val height: Int,
    val audioDisabled: Boolean,
)
