/*
 * Rectangle given by its left-top corner plus width and height rather than right and bottom edges.
 */
package com.obrivex.android.ui

data class ProfileCropRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
