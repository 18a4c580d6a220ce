/*
 * Lists the three phases that a player launch moves through.
 */
package com.obrivex.android.ui

enum class WorkPlayerPhase { Connecting, Running, Failed }
