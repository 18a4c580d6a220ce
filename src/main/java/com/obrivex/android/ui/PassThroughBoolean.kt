/*
 * Returns its Boolean argument unchanged, with no other effect.
 */
package com.obrivex.android.ui

private fun passThroughBoolean(value: Boolean): Boolean = value
