/*
 * Holds three nullable download counts: source, packages and unclassified.
 */
package com.obrivex.android.ui

data class PortalDownloads(val source: Long?, val packages: Long?, val unclassified: Long?)
