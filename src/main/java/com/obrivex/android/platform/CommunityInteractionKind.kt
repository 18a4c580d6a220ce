/*
 * Two interaction kinds; each one carries its string form for the wire.
 */
package com.obrivex.android.platform

/**
 * Each wireValue is the same as its constant's name.
 */
enum class CommunityInteractionKind(val wireValue: String) {
    LIKE("LIKE"),
    FAVORITE("FAVORITE"),
}
