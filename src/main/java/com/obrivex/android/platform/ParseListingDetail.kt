/*
 * Parses one listing-detail JSON value with the same parseListing logic used for list rows.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue

internal fun PlatformApi.parseListingDetail(d: JsonValue): AppListing = parseListing(d)
