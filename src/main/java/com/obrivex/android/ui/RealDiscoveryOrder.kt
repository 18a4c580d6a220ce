/*
 * Defines a two-way sort direction for discovery listings, with descending declared first.
 */
package com.obrivex.android.ui

internal enum class RealDiscoveryOrder {
    Desc,
    Asc
}
