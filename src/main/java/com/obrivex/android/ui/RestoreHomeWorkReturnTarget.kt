/*
 * Wraps the controller and state holders needed to leave the home-work flow in a () -> Unit
 * object, and each call forwards them unchanged to returnFromHomeWork, so the object can be handed
 * to anything that expects a no-argument callback.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Each MutableState is a shared holder, so returnFromHomeWork works with the owner's current
 * values, while messageAccessAllowed is the Boolean captured at construction.
 */
internal class RestoreHomeWorkReturnTarget(
    private val homeWorkReturn: HomeWorkReturnController,
    private val messageAccessAllowed: Boolean,
    private val returningToActivities: MutableState<Boolean>,
    private val activitiesVisible: MutableState<Boolean>,
    private val notificationFocus: MutableState<NotificationCommentFocus?>,
    private val appVm: AppViewModel,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val communityAuthorId: MutableState<String?>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val creatorStudioVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Every argument comes from the constructor, so a call takes no input of its own.
        returnFromHomeWork(
            homeWorkReturn = homeWorkReturn,
            messageAccessAllowed = messageAccessAllowed,
            returningToActivities = returningToActivities,
            activitiesVisible = activitiesVisible,
            notificationFocus = notificationFocus,
            appVm = appVm,
            discoveryCategoriesVisible = discoveryCategoriesVisible,
            tab = tab,
            retainedTabs = retainedTabs,
            communityAuthorId = communityAuthorId,
            creatorStudioInitialSection = creatorStudioInitialSection,
            creatorStudioVisible = creatorStudioVisible,
        )
    }
}
