/*
 * Two-value enum: Running has ordinal 0 and Done has ordinal 1.
 */
package com.obrivex.android.ui

enum class ToolStatus { Running, Done }
