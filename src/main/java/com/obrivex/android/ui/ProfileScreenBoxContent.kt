package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.ReceivedLikeCounts
import com.obrivex.android.platform.UserActivity
import com.obrivex.android.platform.UserProfile

import kotlin.collections.chunked

/**
 * This class is the content of a BoxWithConstraints. It holds State holders rather than values, so
 * the list reads current values each time it is built.
 */
internal class ProfileScreenBoxContent(
    private val destination: MutableState<ProfilePartProfileDestination>,
    private val authorOverlayId: MutableState<String?>,
    private val showEdit: MutableState<Boolean>,
    private val communityShortcutsVisible: MutableState<Boolean>,
    private val loggedIn: State<Boolean>,
    private val profile: State<UserProfile?>,
    private val receivedLikeCounts: State<ReceivedLikeCounts?>,
    private val onRequestLogin: () -> Unit,
    private val onSearch: () -> Unit,
    private val showQrLogin: MutableState<Boolean>,
    private val onOpenCreatorSection: (CreatorStudioSection) -> Unit,
    private val shortcutDirectory: WorkCommunityDirectoryState,
    private val onContactUs: () -> Unit,
    private val submission: SubmissionState,
    private val selectedTab: MutableState<ProfilePartProfileTab>,
    private val favorites: State<List<MyActionItem>>,
    private val favoritePosts: State<List<CommunityPostSummary>>,
    private val contentStatus: State<Map<String, String>>,
    private val likes: State<List<MyActionItem>>,
    private val likedPosts: State<List<CommunityPostSummary>>,
    private val onGoHome: () -> Unit,
    private val worksLoading: State<Boolean>,
    private val works: State<List<AppListing>>,
    private val worksError: State<String?>,
    private val vm: AppViewModel,
    private val onOpenWork: (AppListing) -> Unit,
    private val postsLoading: State<Boolean>,
    private val posts: State<List<CommunityPostSummary>>,
    private val postsError: State<String?>,
    private val onGoCommunity: () -> Unit,
    private val postsHasMore: State<Boolean>,
    private val postsLoadingMore: State<Boolean>,
    private val communityType: MutableState<ProfilePartProfileCollectionType>,
    private val activity: State<List<UserActivity>>,
    private val onOpenActivity: (UserActivity) -> Unit,
    private val bottomInset: Dp,
    private val showSettings: MutableState<Boolean>,
    private val settingsInitialPage: MutableState<String?>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    // p1 is the box scope, p2 the composer, and p3 the change flags for p1.
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) {
        var `$dirty` = p3
        // When the caller gave no flag for the scope (bits under mask 6 are zero), compare it
        // here: 4 marks it changed, 2 marks it the same.
        if ((p3 and 6) == 0) {
            `$dirty` = `$dirty` or (if (p2.changed(p1)) 4 else 2)
        }
        // Skipping happens only when the masked flags equal 18 and the composer allows skipping.
        // That means the scope was reported unchanged (2), the 16 bit is set and the 1 bit is
        // clear. Otherwise the whole list is composed again.
        if ((`$dirty` and 19) == 18 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // Tracing starts only when a trace is running and is ended under the same check at the
        // end.
        if (isTraceInProgress()) {
            traceEventStart(
                406523646,
                `$dirty`,
                -1,
                "com.obrivex.android.ui.ProfileScreen.<anonymous> (ProfileScreen.kt:370)",
            )
        }
        // All three window checks use the box's maximum constraints, not the screen size.
        val isTabletLandscape =
            isTabletLandscapeWindow(
                p1.maxWidth,
                p1.maxHeight,
            )
        val isTabletPortrait =
            isTabletPortraitWindow(
                p1.maxWidth,
                p1.maxHeight,
            )
        val isPhoneLandscape =
            isPhoneLandscapeWindow(
                p1.maxWidth,
                p1.maxHeight,
            )
        // Both tablet orientations use the centered, width-capped column. Phone layouts fill the
        // whole box.
        val isWideLayout = isTabletLandscape || isTabletPortrait
        // This value caps the column width, landscape tablets using their own limit.
        val widePadding = if (isTabletLandscape) tabletLandscapeContentMaxWidth else tabletPortraitContentMaxWidth
        val profileContentModifier =
            if (isWideLayout) {
                // align is a BoxWithConstraints scope member, so the modifier is built inside p1.
                with(p1) { Modifier.align(Alignment.TopCenter) }
                    .widthIn(max = widePadding)
                    .fillMaxWidth()
                    .fillMaxHeight()
            } else {
                Modifier.fillMaxSize()
            }
        // This group must be closed by endReplaceGroup before LazyColumn, so the remembered lambda
        // sits in its own slot.
        p2.startReplaceGroup(32218588)
        // The list content is rebuilt only when one of its inputs changed.
        val `invalid$iv` =
            p2.changed(destination) or p2.changed(authorOverlayId) or
                p2.changed(showEdit) or
                p2.changed(communityShortcutsVisible) or
                p2.changed(loggedIn) or
                p2.changed(profile) or
                p2.changed(receivedLikeCounts) or
                p2.changed(onRequestLogin) or
                p2.changed(onSearch) or
                p2.changed(showQrLogin) or
                // isPhoneLandscape is computed here rather than passed in, so a change in window
                // shape also rebuilds the list content.
                p2.changed(isPhoneLandscape) or
                p2.changed(onOpenCreatorSection) or
                p2.changedInstance(shortcutDirectory) or
                p2.changed(onContactUs) or
                p2.changed(submission) or
                p2.changed(selectedTab) or
                p2.changed(favorites) or
                p2.changed(favoritePosts) or
                p2.changed(contentStatus) or
                p2.changed(likes) or
                p2.changed(likedPosts) or
                p2.changed(onGoHome) or
                p2.changed(worksLoading) or
                p2.changed(works) or
                p2.changed(worksError) or
                p2.changedInstance(vm) or
                p2.changed(onOpenWork) or
                p2.changed(postsLoading) or
                p2.changed(posts) or
                p2.changed(postsError) or
                p2.changed(onGoCommunity) or
                p2.changed(postsHasMore) or
                p2.changed(postsLoadingMore) or
                p2.changed(communityType) or
                p2.changed(activity) or
                p2.changed(onOpenActivity) or
                // bottomInset is compared through its Float value rather than as a Dp object.
                p2.changed(bottomInset.value)
        var `value$iv` = p2.rememberedValue()
        // On first composition rememberedValue returns Empty, so the lambda is always built once
        // even if no input changed.
        if (`invalid$iv` || `value$iv` == Composer.Companion.Empty) {
            val it =
                ({ profileLazyList: LazyListScope ->
                    profileLazyList.item(
                        key = null,
                        contentType = null,
                        content =
                            composableLambdaInstance(
                                876712850,
                                true,
                                ProfileHeaderContent(
                                    onRequestLogin = onRequestLogin,
                                    onSearch = onSearch,
                                    loggedIn = loggedIn,
                                    showQrLogin = showQrLogin,
                                    destination = destination,
                                    profile = profile,
                                    showEdit = showEdit,
                                    isPhoneLandscape = isPhoneLandscape,
                                    showSettings = showSettings,
                                    authorOverlayId = authorOverlayId,
                                    communityShortcutsVisible = communityShortcutsVisible,
                                    receivedLikeCounts = receivedLikeCounts,
                                    settingsInitialPage = settingsInitialPage,
                                ),
                            ),
                    )
                    profileLazyList.item(
                        null,
                        null,
                        composableLambdaInstance(
                            -557903287,
                            true,
                            CommunityShortcutsContent(
                                loggedIn = loggedIn,
                                onOpenCreatorSection = onOpenCreatorSection,
                                onRequestLogin = onRequestLogin,
                                shortcutDirectory = shortcutDirectory,
                                communityShortcutsVisible = communityShortcutsVisible,
                                onContactUs = onContactUs,
                                submission = submission,
                                profile = profile,
                            ),
                        ),
                    )
                    // Signed-out users get a prompt card and a footer in place of the collection
                    // tabs.
                    if (loggedIn.value) {
                        profileLazyList.profileCardItem(
                            horizontalPadding = true,
                            content =
                                composableLambdaInstance(
                                    -246913397,
                                    true,
                                    ProfileCollectionTabs(
                                        selectedTab = selectedTab,
                                        profile = profile,
                                        favorites = favorites,
                                        favoritePosts = favoritePosts,
                                        contentStatus = contentStatus,
                                        likes = likes,
                                        likedPosts = likedPosts,
                                    ),
                                ),
                        )
                    } else {
                        profileLazyList.profileCardItem(
                            horizontalPadding = true,
                            content =
                                composableLambdaInstance(
                                    -265882668,
                                    true,
                                    SignInPrompt(
                                        onRequestLogin = onRequestLogin,
                                        selectedTab = selectedTab,
                                    ),
                                ),
                        )
                        profileLazyList.profileCardItem(
                            content =
                                composableLambdaInstance(
                                    686185483,
                                    true,
                                    SignInFooter(
                                        onRequestLogin = onRequestLogin,
                                        onGoHome = onGoHome,
                                    ),
                                ),
                        )
                    }
                    // Each tab needs its own branch here, since a when over an enum used as a
                    // statement must cover every entry.
                    when (selectedTab.value) {
                        ProfilePartProfileTab.Works -> {
                            // Each tab checks the signed-in state again here, so signed-out users
                            // get a prompt card below the footer.
                            if (!loggedIn.value) {
                                profileLazyList.profileCardItem(
                                    content = `ComposableSingletons$ProfileScreenKt`.`lambda-3`,
                                )
                            } else {
                                // The loading card shows only while nothing is loaded yet. A
                                // reload with works already present keeps the list on screen.
                                if (worksLoading.value && works.value.isEmpty()) {
                                    profileLazyList.profileCardItem(
                                        content = `ComposableSingletons$ProfileScreenKt`.`lambda-4`,
                                    )
                                } else {
                                    // An error replaces the list only when it is empty. An error
                                    // with works loaded falls through to the rows.
                                    if (worksError.value != null && works.value.isEmpty()) {
                                        profileLazyList.profileCardItem(
                                            content =
                                                composableLambdaInstance(
                                                    -1313385560,
                                                    true,
                                                    WorksErrorContent(vm, worksError),
                                                ),
                                        )
                                    } else {
                                        if (works.value.isEmpty()) {
                                            profileLazyList.profileCardItem(
                                                content = `ComposableSingletons$ProfileScreenKt`.`lambda-5`,
                                            )
                                        } else {
                                            // Work ids become the row keys, so two works with the
                                            // same id give the same key.
                                            profileLazyList.profileCardRows(
                                                items = works.value,
                                                key = { item -> item.id },
                                                item =
                                                    composableLambdaInstance(
                                                        786480818,
                                                        true,
                                                        WorkCardRow(
                                                            onOpenWork = onOpenWork,
                                                        ),
                                                    ),
                                            )
                                            // A "more works" entry appears when the profile has more works than were loaded.
                                            if ((profile.value?.workCount
                                                    ?: 0L) > works.value.size
                                            ) {
                                                // A null profile counts as 0 works, so the link
                                                // never shows then. For example, workCount 12 with
                                                // 10 loaded shows it, and 10 with 10 loaded does
                                                // not.
                                                profileLazyList.profileCardItem(
                                                    content =
                                                        composableLambdaInstance(
                                                            1287111620,
                                                            true,
                                                            MoreWorksLink(works),
                                                        ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ProfilePartProfileTab.Articles -> {
                            if (!loggedIn.value) {
                                profileLazyList.profileCardItem(
                                    content =
                                        composableLambdaInstance(
                                            163172745,
                                            true,
                                            ArticlesSignInPrompt(onRequestLogin),
                                        ),
                                )
                            } else {
                                if (postsLoading.value && posts.value.isEmpty()) {
                                    profileLazyList.profileCardItem(
                                        content = `ComposableSingletons$ProfileScreenKt`.`lambda-6`,
                                    )
                                } else {
                                    if (postsError.value != null && posts.value.isEmpty()) {
                                        profileLazyList.profileCardItem(
                                            content =
                                                composableLambdaInstance(
                                                    -1993285615,
                                                    true,
                                                    PostsErrorContent(vm, postsError),
                                                ),
                                        )
                                    } else {
                                        if (posts.value.isEmpty()) {
                                            profileLazyList.profileCardItem(
                                                content =
                                                    composableLambdaInstance(
                                                        558624240,
                                                        true,
                                                        PostsEmptyContent(onGoCommunity),
                                                    ),
                                            )
                                        } else {
                                            // Keys carry a prefix per source, profile-post,
                                            // collection-post or activity, so the same id coming
                                            // from different lists produces different keys.
                                            profileLazyList.profileCardRows(
                                                items = posts.value,
                                                key = { item -> "profile-post-${item.id}" },
                                                item =
                                                    composableLambdaInstance(
                                                        -1286739979,
                                                        true,
                                                        PostRow(
                                                            vm = vm,
                                                            onGoCommunity = onGoCommunity,
                                                        ),
                                                    ),
                                            )
                                            // Items exist at this point, so an error here is one
                                            // from loading a later page. The footer shows for that
                                            // error, for more pages, or while a page is loading.
                                            if (postsError.value != null ||
                                                postsHasMore.value ||
                                                postsLoadingMore.value
                                            ) {
                                                profileLazyList.profileCardItem(
                                                    content =
                                                        composableLambdaInstance(
                                                            1708505389,
                                                            true,
                                                            PostsFooter(
                                                                vm = vm,
                                                                postsLoadingMore = postsLoadingMore,
                                                                postsError = postsError,
                                                            ),
                                                        ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        ProfilePartProfileTab.Saved,
                        ProfilePartProfileTab.Liked,
                        ProfilePartProfileTab.Community,
                        -> {
                            val currentTab = selectedTab.value
                            val isCommunityTab = currentTab == ProfilePartProfileTab.Community
                            // The Saved tab always uses the saved lists. The Community tab uses
                            // them only when communityType is Saved, and the Liked tab always uses
                            // the liked lists.
                            val usingSavedType =
                                selectedTab.value ==
                                    ProfilePartProfileTab.Saved ||
                                    (
                                        isCommunityTab &&
                                            communityType.value ==
                                            ProfilePartProfileCollectionType.Saved
                                    )
                            // The first word is used for any saved type, the second for liked
                            // posts on the Community tab, and the third for the Liked tab.
                            val noun =
                                if (usingSavedType) {
                                    "收藏"
                                } else if (isCommunityTab) {
                                    "点赞"
                                } else {
                                    "点金"
                                }
                            val actions = if (usingSavedType) favorites.value else likes.value
                            // This local posts shadows the posts property for the rest of this
                            // branch, so posts here is the favorite or liked post list, not the
                            // profile's own posts.
                            val posts =
                                if (usingSavedType) {
                                    favoritePosts.value
                                } else {
                                    likedPosts.value
                                }
                            // Only the Community tab shows the toggle header that switches
                            // communityType between saved and liked posts.
                            if (isCommunityTab) {
                                profileLazyList.profileCardItem(
                                    content =
                                        composableLambdaInstance(
                                            -1872255285,
                                            true,
                                            CollectionToggleHeader(
                                                communityType = communityType,
                                                likedPosts = likedPosts,
                                                contentStatus = contentStatus,
                                                favoritePosts = favoritePosts,
                                            ),
                                        ),
                                )
                            }
                            // Four keys cover tab and type: favorites, likes, favoritePosts,
                            // likedPosts. The same key is passed to the notice and to
                            // contentReady, so both read the same contentStatus entry.
                            val contentKey =
                                if (!isCommunityTab) {
                                    if (usingSavedType) "favorites" else "likes"
                                } else {
                                    if (usingSavedType) "favoritePosts" else "likedPosts"
                                }
                            // The notice is added before the items whether or not the list is
                            // empty.
                            profileLazyList.ProfilePartProfileContentNotice(
                                status = contentStatus.value,
                                key = contentKey,
                                action = ContentNoticeAction(vm),
                            )
                            if (!isCommunityTab) {
                                // The empty card needs both an empty list and contentReady for
                                // this key. While neither holds, only the notice above is shown.
                                if (actions.isEmpty() && contentReady(contentStatus, contentKey)) {
                                    profileLazyList.profileCardItem(
                                        content =
                                            composableLambdaInstance(
                                                -1165946723,
                                                true,
                                                EmptyCollectionContent(
                                                    noun = noun,
                                                    onSearch = onSearch,
                                                ),
                                            ),
                                    )
                                }
                                // Works are shown two per row.
                                profileLazyList.profileCardRows(
                                    items = actions.chunked(2),
                                    key = { row -> "collection-row-${row.first().listingId}" },
                                    item =
                                        composableLambdaInstance(
                                            -308624890,
                                            true,
                                            CollectionItemRow(
                                                onOpenWork = onOpenWork,
                                            ),
                                        ),
                                )
                            } else {
                                if (posts.isEmpty() && contentReady(contentStatus, contentKey)) {
                                    profileLazyList.profileCardItem(
                                        content =
                                            composableLambdaInstance(
                                                312972966,
                                                true,
                                                EmptyPostsContent(noun, onGoCommunity),
                                            ),
                                    )
                                }
                                profileLazyList.profileCardRows(
                                    items = posts,
                                    key = { item -> "collection-post-${item.id}" },
                                    item =
                                        composableLambdaInstance(
                                            1612694894,
                                            true,
                                            CollectionPostRow(
                                                vm = vm,
                                                onGoCommunity = onGoCommunity,
                                            ),
                                        ),
                                )
                            }
                        }

                        ProfilePartProfileTab.Activity -> {
                            profileLazyList.ProfilePartProfileContentNotice(
                                status = contentStatus.value,
                                key = "activity",
                                action = ActivityNoticeAction(vm),
                            )
                            // The empty card needs both an empty list and a ready activity status.
                            if (activity.value.isEmpty() && contentReady(contentStatus, "activity")) {
                                profileLazyList.profileCardItem(
                                    content =
                                        composableLambdaInstance(
                                            1237636842,
                                            true,
                                            EmptyActivityContent(onSearch),
                                        ),
                                )
                            }
                            // The header and date groups are added only when there is at least one
                            // activity entry.
                            if (activity.value.isNotEmpty()) {
                                profileLazyList.profileCardItem(
                                    content =
                                        composableLambdaInstance(
                                            977989075,
                                            true,
                                            ActivityHeader(activity),
                                        ),
                                )
                                // Activity entries are grouped under a header per date, in list order.
                                activity.value.groupBy { item ->
                                    ProfilePartProfileActivityDate(
                                        value = item.createdAt,
                                    )
                                }.forEach { (date, items) ->
                                    profileLazyList.profileCardItem(
                                        key = "activity-date-$date",
                                        content =
                                            composableLambdaInstance(
                                                -387876690,
                                                true,
                                                ActivityDateHeader(date),
                                            ),
                                    )
                                    // Two entries with the same kind, target, time and action
                                    // produce the same key.
                                    profileLazyList.profileCardRows(
                                        items = items,
                                        key = { item -> "${item.kind}-${item.targetId}-${item.createdAt}-${item.action}" },
                                        item =
                                            composableLambdaInstance(
                                                1201533710,
                                                true,
                                                ActivityRow(
                                                    onOpenActivity = onOpenActivity,
                                                    works = works,
                                                    likes = likes,
                                                    favorites = favorites,
                                                ),
                                            ),
                                    )
                                }
                            }
                        }
                    }
                    profileLazyList.item(
                        null,
                        null,
                        `ComposableSingletons$ProfileScreenKt`.`lambda-7`,
                    )
                    // The last item is built from bottomInset, after every tab's content.
                    profileLazyList.item(
                        null,
                        null,
                        composableLambdaInstance(
                            1568473931,
                            true,
                            BottomSpacer(bottomInset),
                        ),
                    )
                })
            // Storing the lambda lets later compositions reuse it until one of the compared inputs
            // changes.
            p2.updateRememberedValue(it)
            `value$iv` = it
        }
        p2.endReplaceGroup()
        LazyColumn(
            modifier = profileContentModifier,
            content = `value$iv` as Function1<LazyListScope, Unit>,
            composer = p2,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
