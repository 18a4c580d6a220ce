/*
 * Shows the community profile overlay for one author and maps each of its actions onto shared
 * screen state. Closing, opening a work and messaging all set communityAuthorId to null. A login
 * request leaves communityAuthorId as it is and goes to requestLoginInPlace. The lambdas are
 * remembered with keys, so a new one is built only when a listed key changes, while state objects
 * such as tab are read only when the action fires.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.obrivex.android.platform.AppListing

@Composable
internal fun CommunityAuthorOverlayContent(
    authorId: String,
    appVm: AppViewModel,
    loginVisible: MutableState<Boolean>,
    homeWorkReturn: HomeWorkReturnController,
    messageAccessAllowed: Boolean,
    messageCategoryEntry: MutableState<String?>,
    playerVisible: State<Boolean>,
    communityAuthorId: MutableState<String?>,
    pendingMessageAuthorId: MutableState<String?>,
    returnToMessagesAfterLogin: MutableState<Boolean>,
    tab: MutableState<Tab>,
    tabHistory: MutableState<List<Tab>>,
    discoveryCategoriesVisible: MutableState<Boolean>,
    retainedTabs: MutableState<Set<Tab>>,
    messagesEntryPoint: MutableState<MessagesEntryPoint?>,
) {
    // This is read on every composition, so backEnabled follows the player: true while
    // playerVisible is false, false while it is true.
    val systemBackEnabled = !playerVisible.value
    CommunityAuthorProfileOverlay(
        vm = appVm, authorId = authorId, onClose = remember {
            {
                communityAuthorId.value = null
            }
        }, onRequestLogin = remember(loginVisible) {
            {
                // Unlike the other three callbacks, this one does not clear communityAuthorId.
                requestLoginInPlace(
                    pendingMessageAuthorId = pendingMessageAuthorId,
                    returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                    loginVisible = loginVisible,
                )
            }
        }, onOpenWork = remember(homeWorkReturn, appVm, authorId) {
            { listing: AppListing ->
                openWorkInHome(
                    homeWorkReturn,
                    appVm = appVm,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    listing = listing,
                    returnTarget = HomeWorkReturnTarget.AuthorProfile(
                        tab = tab.value,
                        authorId = authorId
                    )
                )
                // The author is cleared only after openWorkInHome returns. The return target
                // already holds authorId as a plain value, so clearing the state does not remove
                // it.
                communityAuthorId.value = null
            }
        }, onMessage = remember(
            appVm,
            messageAccessAllowed,
            loginVisible,
            messageCategoryEntry,
            authorId
        ) {
            {
                // The author is cleared before openMessagesWithAuthor runs, so it is already null
                // whichever branch that call takes, messaging or login.
                communityAuthorId.value = null
                openMessagesWithAuthor(
                    messageAccessAllowed = messageAccessAllowed,
                    appVm = appVm,
                    pendingMessageAuthorId = pendingMessageAuthorId,
                    returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                    loginVisible = loginVisible,
                    messagesEntryPoint = messagesEntryPoint,
                    messageCategoryEntry = messageCategoryEntry,
                    tab = tab,
                    tabHistory = tabHistory,
                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                    retainedTabs = retainedTabs,
                    authorId = authorId,
                )
            }
        }, backEnabled = systemBackEnabled
    )
}
