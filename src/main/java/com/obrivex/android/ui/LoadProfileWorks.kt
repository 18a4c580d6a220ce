/*
 * Makes the same page-1 author listing request as loadAuthorApps, but runs it inside the view
 * model's readWorkMetrics block.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.AppRuntime

internal suspend fun loadProfileWorks(viewModel: AppViewModel, runtime: AppRuntime, userId: String): List<AppListing> = viewModel.readWorkMetrics { runtime.api.listStore(1, viewModel.storeFeedPageSize, "new", null, authorId = userId) }
