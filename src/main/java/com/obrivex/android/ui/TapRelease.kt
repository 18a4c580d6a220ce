/*
 * Two-value enum with the constants Released and Cancelled.
 */
package com.obrivex.android.ui

internal enum class TapRelease { Released, Cancelled }
