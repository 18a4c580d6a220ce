/*
 * Delegates loading the startup categories to the view model, passing the runtime along.
 */
package com.obrivex.android.ui

import com.obrivex.android.runtime.AppRuntime

/** Loads the startup categories. */
internal suspend fun startupCategoriesStep(viewModel: AppViewModel, rt: AppRuntime) {
        viewModel.loadStartupCategories(rt)
    }
