/*
 * Contract for starting an image attachment from the gallery or the camera.
 */
package com.obrivex.android.ui

interface ImageAttachPicker {
    fun pickFromGallery()

    fun takePhoto()
}
