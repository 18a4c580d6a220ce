/*
 * Button and visibility settings for the blocking update dialog, built by mandatoryUpdatePrompt.
 */
package com.obrivex.android.update

data class AndroidMandatoryUpdatePrompt(
    val visible: Boolean,
    val actionLabel: String,
    val actionEnabled: Boolean,
    val checkEnabled: Boolean,
)
