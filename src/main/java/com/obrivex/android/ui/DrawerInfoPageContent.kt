/*
 * Renders a drawer info page as a composable function object. The Contact page gets the feedback
 * screen with a login callback, and every other page gets the generic info screen. Both close by
 * setting the shared drawer page state to null.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DrawerInfoPageContent(
    private val appVm: AppViewModel,
    private val loginVisible: MutableState<Boolean>,
    private val drawerInfoPage: MutableState<DrawerInfoPage?>,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
) : @Composable (DrawerInfoPage) -> Unit {
    @Composable
    override fun invoke(page: DrawerInfoPage) {
        // Contact is the only page that needs the view model and the login hook.
        if (page == DrawerInfoPage.Contact) {
            ContactFeedbackScreen(
                vm = appVm,
                onClose = { drawerInfoPage.value = null },
                onRequestLogin = LoginRequestAction(pendingMessageAuthorId, returnToMessagesAfterLogin, loginVisible),
            )
        } else {
            DrawerInfoPageScreen(
                page = page,
                onClose = { drawerInfoPage.value = null },
            )
        }
    }
}
