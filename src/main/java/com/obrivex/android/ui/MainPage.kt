/*
 * Main pages, whose ordinals serve as page indexes for motion handoff.
 */
package com.obrivex.android.ui

enum class MainPage { Home, Discover, Community, More, Me }
