/*
 * One dated row mapping each portal metric to a nullable count.
 */
package com.obrivex.android.ui

data class PortalDay(val date: String, val values: Map<PortalMetric, Long?>)
