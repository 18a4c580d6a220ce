/*
 * Wraps the state holders needed to open messages with an author in a (String) -> Unit object, and
 * each call forwards them, plus the author id, to openMessagesWithAuthor.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * The MutableState fields are shared holders, so the callee sees their values at call time, while
 * messageAccessAllowed is a Boolean fixed when the instance is built.
 */
private class OpenMessagesForAuthor(
    private val messageAccessAllowed: Boolean,
    private val appVm: AppViewModel,
    private val pendingMessageAuthorId: MutableState<String?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
    private val loginVisible: MutableState<Boolean>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
) : (String) -> Unit {
    override fun invoke(authorId: String) {
        // authorId is the only value that changes between calls.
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
}
