/*
 * Builds the home comment panel from shared state holders: the open listing (or the retained one),
 * the login flag, the profile id and the fullscreen flag are read on each composition, while
 * callbacks write back into those holders. An author-open callback is supplied to descendants
 * through LocalCommentAuthorOpen. The panel host gets its own callbacks for dismissing, requesting
 * login and toggling fullscreen. Each callback is wrapped in remember, keyed on state objects it
 * captures, so recompositions hand the host the same instances.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.UserProfile

// Home comment panel; opening a comment author closes the panel and shows that author's community page.
internal class MainScaffoldCommentsContent(
    private val homeCommentListingState: MutableState<AppListing?>,
    private val commentsFullscreenState: MutableState<Boolean>,
    private val communityAuthorIdState: MutableState<String?>,
    private val appVm: AppViewModel,
    private val loginVisibleState: MutableState<Boolean>,
    private val retainedCommentListingState: MutableState<AppListing?>,
    private val loggedInState: androidx.compose.runtime.State<Boolean>,
    private val profileState: androidx.compose.runtime.State<UserProfile?>,
    private val pendingMessageAuthorIdState: MutableState<String?>,
    private val returnToMessagesAfterLoginState: MutableState<Boolean>,
) {
    /**
     * Called like a function from a composable; coversTop is forwarded to the host untouched.
     */
    @Composable
    operator fun invoke(coversTop: Boolean) {
        CompositionLocalProvider(
            LocalCommentAuthorOpen provides remember(homeCommentListingState, commentsFullscreenState) {
                val dismiss = homeCommentsDismissAction(homeCommentListingState, commentsFullscreenState)
                // Dismiss runs before the author id is set, so the panel state changes first and
                // the author page request follows.
                val openAuthor: (String) -> Unit = { authorId ->
                    dismiss()
                    communityAuthorIdState.value = authorId
                }
                openAuthor
            },
        ) {
            HomeCommentPanelHost(
                // Falls back to the retained listing while the panel is closing
                listing = homeCommentListingState.value
                    ?: retainedCommentListingState.value,
                vm = appVm,
                isLoggedIn = loggedInState.value,
                userId = profileState.value?.id.orEmpty(),
                onDismiss = remember(homeCommentListingState, commentsFullscreenState) {
                    // This dismiss object is separate from the one in the author callback, though
                    // both are built from the same two states.
                    DismissHomeCommentsFunction(homeCommentListingState, commentsFullscreenState)
                },
                onLoginClick = remember(loginVisibleState) {
                    RequestLoginInPlaceAction(
                        pendingMessageAuthorIdState = pendingMessageAuthorIdState,
                        returnToMessagesAfterLoginState = returnToMessagesAfterLoginState,
                        loginVisibleState = loginVisibleState,
                    )
                },
                fullscreen = commentsFullscreenState.value,
                coversTop = coversTop,
                onFullscreenToggle = remember(commentsFullscreenState) {
                    {
                        // Reads and negates the current value, so true becomes false and false
                        // becomes true on each tap.
                        commentsFullscreenState.value = !commentsFullscreenState.value
                    }
                },
            )
        }
    }
}
