/*
 * Turns response JSON into a WorkBadgeBoard by delegating to parseWorkBadgeBoard.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.workBadges(data: JsonValue): WorkBadgeBoard = parseWorkBadgeBoard(data)
