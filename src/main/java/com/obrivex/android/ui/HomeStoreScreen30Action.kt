/*
 * Packages a call to HomeStoreScreen30.invokeAction as a no-argument function object, so the
 * navigation controller, callback, listing, view model and state holders are fixed when it is
 * constructed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.AppListing

class HomeStoreScreen30Action(
    private val navigationController: HomeWorkNavigationController,
    private val callback: (String) -> Unit,
    private val listing: AppListing,
    private val viewModel: AppViewModel,
    private val draggedDetailListing: MutableState<AppListing?>,
    private val detailMediaFullscreen: MutableState<Boolean>,
    private val loggedIn: State<Boolean>,
) : () -> Unit {
    /**
     * Each invocation forwards the same captured values; state is passed as holders, not as
     * snapshots of their values.
     */
    override fun invoke(): Unit = HomeStoreScreen30.invokeAction(
        navigationController = navigationController,
        callback = callback,
        listing = listing,
        viewModel = viewModel,
        draggedDetailListing = draggedDetailListing,
        detailMediaFullscreen = detailMediaFullscreen,
        loggedIn = loggedIn,
    )
}
