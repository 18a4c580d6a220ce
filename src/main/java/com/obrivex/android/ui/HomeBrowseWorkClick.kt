/*
 * Builds a no-argument click handler that opens the given work.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing

private fun homeBrowseWorkClick(
    work: AppListing,
    onOpenWork: (AppListing) -> Unit,
): () -> Unit = { onOpenWork(work) }
