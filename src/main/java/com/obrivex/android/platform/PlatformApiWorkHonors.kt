/*
 * Turns response JSON into a list of WorkHonor by delegating to parseWorkHonors.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.workHonors(data: JsonValue): List<WorkHonor> = parseWorkHonors(data)
