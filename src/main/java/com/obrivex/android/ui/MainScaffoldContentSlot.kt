/*
 * Fills the main scaffold's content slot with one of two creator surfaces, chosen by
 * legacyCreatorVisible, and then emits the creator category bubble. When legacyCreatorVisible is
 * false it shows TaojinScreen, and when true it shows CreatorStudioScreen. The content box is
 * recorded through a remembered graphics layer wrapped in NavigationBackdrop, and the same
 * backdrop object is handed to the bubble. Every callback writes back into the scaffold's shared
 * MutableState holders, so changes recompose both this slot and its caller. Choosing a section in
 * the bubble stores it as the initial section and bumps a counter that reaches CreatorStudioScreen
 * as sectionRequest.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.CreatorWork
import com.obrivex.android.platform.DirectChatTarget
import com.obrivex.android.platform.UserProfile

internal class MainScaffoldContentSlot(
    private val bottomNavigationVisible: Boolean,
    private val creatorCategoriesVisible: MutableState<Boolean>,
    private val appVm: AppViewModel,
    private val loginVisible: MutableState<Boolean>,
    private val homeWorkReturn: HomeWorkReturnController,
    private val directChatTarget: State<DirectChatTarget?>,
    private val messageCategoryEntry: MutableState<String?>,
    private val messageAccessAllowed: Boolean,
    private val legacyCreatorVisible: MutableState<Boolean>,
    private val mainNavigationHeight: MutableState<Dp>,
    private val creatorStudioVisible: MutableState<Boolean>,
    private val loggedIn: State<Boolean>,
    private val profile: State<UserProfile?>,
    private val creatorStudioInitialSection: MutableState<CreatorStudioSection>,
    private val creatorSectionRequest: MutableIntState,
    private val creatorMainPageVisible: MutableState<Boolean>,
    private val entrySettingsVisible: MutableState<Boolean>,
    private val playerVisible: State<Boolean>,
    private val tab: MutableState<Tab>,
    private val tabHistory: MutableState<List<Tab>>,
    private val discoveryCategoriesVisible: MutableState<Boolean>,
    private val retainedTabs: MutableState<Set<Tab>>,
    private val creatorActiveRoot: MutableState<CreatorStudioSection>,
    private val messagesEntryPoint: MutableState<MessagesEntryPoint?>,
    private val returnToMessagesAfterLogin: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // rememberGraphicsLayer keeps one layer across recompositions, and keying remember on
            // it means the NavigationBackdrop is rebuilt only if that layer instance changes.
            val contentGraphicsLayer = rememberGraphicsLayer()
            val contentBackdrop = remember(contentGraphicsLayer) {
                NavigationBackdrop(contentGraphicsLayer)
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        // While the category bubble is open, the content serves as its backdrop
                        // and is hidden from accessibility services.
                        if (creatorCategoriesVisible.value) {
                            // The layer and backdrop source are applied only while the bubble is
                            // open; otherwise the plain Modifier adds nothing to the content.
                            Modifier
                                .graphicsLayer()
                                .navigationBackdropSource(contentBackdrop)
                                .clearAndSetSemantics { }
                        } else {
                            Modifier
                        },
                    ),
            ) {
                if (!legacyCreatorVisible.value) {
                    // The bottom inset reserves room for the main navigation only when it is
                    // shown, for example mainNavigationHeight when visible and 0.dp when hidden.
                    val creatorNavigationOccludedHeight = if (bottomNavigationVisible) {
                        mainNavigationHeight.value
                    } else {
                        0.dp
                    }
                    TaojinScreen(
                        vm = appVm,
                        bottomInset = creatorNavigationOccludedHeight,
                        onClose = { creatorStudioVisible.value = false },
                        onRequestLogin = { loginVisible.value = true },
                    )
                } else {
                    // State values are read into locals during composition, so CreatorStudioScreen
                    // recomposes when any of them changes; studioVm is the same object as appVm.
                    val studioVm = appVm
                    val studioLoggedIn = loggedIn.value
                    val studioProfile = profile.value
                    val studioInitialSection = creatorStudioInitialSection.value
                    val studioSectionRequest = creatorSectionRequest.intValue
                    val studioVisible = creatorStudioVisible.value
                    // This branch also requires creatorMainPageVisible, which the studio itself
                    // reports through onMainPageVisibleChange. Leaving the studio's main page
                    // therefore drops its own inset from mainNavigationHeight to 0.dp.
                    val creatorNavigationOccludedHeight = if (
                        bottomNavigationVisible &&
                        creatorMainPageVisible.value
                    ) {
                        mainNavigationHeight.value
                    } else {
                        0.dp
                    }
                    // The floating navigation shows only while the studio is visible and none of
                    // the bubble, entry settings, login or player is open; any single one of them
                    // hides it.
                    val creatorFloatingNavigationVisible = creatorStudioVisible.value &&
                        !creatorCategoriesVisible.value &&
                        !entrySettingsVisible.value &&
                        !loginVisible.value &&
                        !playerVisible.value
                    val workPlayer = studioVm.workPlayer
                    // Keying on workPlayer keeps the bound reference stable across recompositions
                    // until the player object changes.
                    val openCreatorWorkPlayer = remember(workPlayer) {
                        workPlayer::open
                    }
                    // onRequireLogin hides the studio before showing login, so the two are not
                    // visible together; openWork builds a WorkPlayRequest from the work's id,
                    // title and cover URL.
                    CreatorStudioScreen(
                        vm = studioVm,
                        loggedIn = studioLoggedIn,
                        profile = studioProfile,
                        initialSection = studioInitialSection,
                        onClose = { creatorStudioVisible.value = false },
                        onRequireLogin = {
                            creatorStudioVisible.value = false
                            loginVisible.value = true
                        },
                        onOpenSettings = { entrySettingsVisible.value = true },
                        openWork = { work ->
                            studioVm.workPlayer.open(
                                WorkPlayRequest(
                                    listingId = work.id,
                                    title = work.title,
                                    coverUrl = work.coverUrl,
                                ),
                            )
                        },
                        onOpenWorkPlayer = openCreatorWorkPlayer,
                        onOpenWork = remember(
                            homeWorkReturn,
                            studioVm,
                        ) {
                            { work: CreatorWork, returnSection: CreatorStudioSection ->
                                creatorStudioVisible.value = false
                                // The studio is hidden first, then the work is opened in the home
                                // tabs. The return target captures tab.value at click time
                                // together with the section to come back to, so homeWorkReturn can
                                // restore the studio on that section.
                                openWorkInHome(
                                    homeWorkReturn,
                                    studioVm,
                                    tab,
                                    tabHistory,
                                    discoveryCategoriesVisible,
                                    retainedTabs,
                                    workDetailReference(
                                        work.id,
                                        work.title,
                                        coverUrl = work.coverUrl,
                                    ),
                                    HomeWorkReturnTarget.CreatorStudio(tab.value, returnSection),
                                )
                            }
                        },
                        sectionRequest = studioSectionRequest,
                        onActiveRootChange = { section -> creatorActiveRoot.value = section },
                        onMainPageVisibleChange = { visible -> creatorMainPageVisible.value = visible },
                        floatingNavigationVisible = creatorFloatingNavigationVisible,
                        visible = studioVisible,
                        bottomInset = creatorNavigationOccludedHeight,
                        onSelectMainPage = remember(
                            studioVm,
                            directChatTarget,
                            messageCategoryEntry,
                            messageAccessAllowed,
                            loginVisible,
                        ) {
                            {
                                // The destination is always MainPage.Me. messageAccessAllowed is a
                                // plain Boolean in the remember keys, so the lambda is rebuilt
                                // whenever the scaffold passes a different value.
                                selectMainPage(
                                    creatorStudioVisible = creatorStudioVisible,
                                    creatorCategoriesVisible = creatorCategoriesVisible,
                                    discoveryCategoriesVisible = discoveryCategoriesVisible,
                                    appVm = studioVm,
                                    messageAccessAllowed = messageAccessAllowed,
                                    directChatTarget = directChatTarget,
                                    messagesEntryPoint = messagesEntryPoint,
                                    messageCategoryEntry = messageCategoryEntry,
                                    returnToMessagesAfterLogin = returnToMessagesAfterLogin,
                                    loginVisible = loginVisible,
                                    tab = tab,
                                    tabHistory = tabHistory,
                                    retainedTabs = retainedTabs,
                                    destination = MainPage.Me,
                                )
                            }
                        },
                    )
                }
            }

            // This box is emitted after the content box and carries only the bubble. Its bottom
            // padding equals mainNavigationHeight only when the creator main page and the bottom
            // navigation are both visible, and is 0.dp otherwise.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = if (
                            creatorMainPageVisible.value &&
                            bottomNavigationVisible
                        ) {
                            mainNavigationHeight.value
                        } else {
                            0.dp
                        },
                    ),
            ) {
                // onSelect raises the request counter even when the same section is chosen again,
                // for example from 3 to 4, so the studio sees a new sectionRequest each time.
                // selectedRoot mirrors the root the studio last reported through
                // onActiveRootChange.
                CreatorCategoryBubble(
                    visible = creatorCategoriesVisible.value,
                    selectedRoot = creatorActiveRoot.value,
                    backdrop = contentBackdrop,
                    onSelect = { section ->
                        creatorStudioInitialSection.value = section
                        creatorSectionRequest.intValue = creatorSectionRequest.intValue + 1
                        creatorCategoriesVisible.value = false
                    },
                    onDismiss = { creatorCategoriesVisible.value = false },
                )
            }
    }
}
