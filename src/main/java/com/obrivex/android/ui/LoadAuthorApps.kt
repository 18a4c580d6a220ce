/*
 * Requests page 1 of store listings filtered to one author, using the "new" sort and the view
 * model's feed page size.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.AppRuntime

internal suspend fun loadAuthorApps(runtime: AppRuntime, viewModel: AppViewModel, authorId: String): List<AppListing> = runtime.api.listStore(
                1, viewModel.storeFeedPageSize, "new", null, authorId = authorId
            )
