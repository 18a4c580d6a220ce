/*
 * Defines two top-level discovery categories, each with a display label, a lowercase root code and
 * an uppercase channel string.
 */
package com.obrivex.android.ui

internal enum class RealDiscoveryMajor(val label: String, val rootCode: String, val channel: String) {
    Game("玩法创意", "game", "GAME"),
    App("应用工具", "app", "APP")
}
