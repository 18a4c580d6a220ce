/*
 * Composition locals for the profile status bar: the shared state defaults to null, and the
 * enabled flag defaults to true.
 */
@file:JvmName("ProfileStatusBarKt")

package com.obrivex.android.ui

import androidx.compose.runtime.compositionLocalOf

val LocalProfileStatusBar = compositionLocalOf<ProfileStatusBarState?> { null }

val LocalProfileStatusBarEnabled = compositionLocalOf { true }
