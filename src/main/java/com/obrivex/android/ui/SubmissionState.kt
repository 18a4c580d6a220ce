/*
 * Holds a nullable boolean value, null by default, and a failure flag.
 */
package com.obrivex.android.ui

internal data class SubmissionState(
    val value: Boolean? = null,
    val failed: Boolean = false,
)
