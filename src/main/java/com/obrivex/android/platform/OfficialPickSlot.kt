/*
 * Pairs a 1-based pick position with its listing, or null when that slot is empty.
 */
package com.obrivex.android.platform

data class OfficialPickSlot(val position: Int, val app: AppListing?)
