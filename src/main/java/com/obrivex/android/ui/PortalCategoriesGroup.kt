/*
 * One labelled group with a count and a nullable value.
 */
package com.obrivex.android.ui

data class Group(val label: String, val count: Int, val value: Long?)
