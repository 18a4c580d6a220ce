/*
 * Draws a full-width button that asks the view model for more profile posts with reset = false,
 * showing a spinner while loading and an error text when one exists.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LoadMoreButton(
    private val vm: AppViewModel,
    private val postsLoadingMore: State<Boolean>,
    private val postsError: State<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val postsLoadingMore = this.postsLoadingMore
        val postsError = this.postsError
        // The button is disabled while postsLoadingMore is true, so taps during a load do not call
        // loadProfilePosts again.
        TextButton(onClick = { vm.loadProfilePosts(reset = false) }, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), enabled = !postsLoadingMore.value, shape = AppCorners.control) {
            if (postsLoadingMore.value) {
                CircularProgressIndicator(modifier = Modifier.size(17.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(7.dp))
            }
            // A non-null error replaces both labels, so after a failure the button shows the error
            // text yet stays enabled once loading is false and can be tapped to try again.
            Text(postsError.value ?: if (postsLoadingMore.value) "加载中" else "加载更多")
        }
    }

}
