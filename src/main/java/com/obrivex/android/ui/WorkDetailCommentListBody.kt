/*
 * Builds the work detail screen as a single lazily composed scrolling column whose items always
 * come in a fixed order: identity, optional media, actions, support, section tabs and body,
 * banner, information, community, comment tabs, the comment entries, and a closing spacer. Every
 * value and state holder the items need arrives through the constructor, so the invoke operator
 * needs only the comment content. The same list state goes to the comment-focus effect, the list
 * itself and the actions item. The effect runs alongside the list and never blocks it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkAvailability

import kotlinx.coroutines.CoroutineScope

/**
 * Several inputs are passed as State or MutableState holders instead of plain values. Each
 * holder's value is read only where it is used, such as the section-body key below or inside the
 * helper that receives the holder. Plain values such as favorited or commentsLoading are fixed per
 * instance, so a change to them needs a new instance built by the caller.
 */
internal class WorkDetailCommentListBody(
    private val notificationFocus: NotificationCommentFocus?,
    private val commentsLoading: Boolean,
    private val mediaCount: Int,
    private val focusedCommentRequestDelegate: MutableState<Long>,
    private val commentsError: String?,
    private val commentPagesDelegate: State<Map<String, BulletCommentPage>>,
    private val listing: AppListing,
    private val detailListState: LazyListState,
    private val tabletDetail: Boolean,
    private val onOpenAuthor: (() -> Unit)?,
    private val authorAvatar: String?,
    private val authorName: String,
    private val ownAuthor: Boolean,
    private val loggedIn: Boolean,
    private val authorFollow: UserSocialProfile?,
    private val followPendingDelegate: MutableState<Boolean>,
    private val onRequestFollowLogin: () -> Unit,
    private val vm: AppViewModel,
    private val detailMedia: List<AppMediaAsset>,
    private val fullscreenMediaIndexDelegate: MutableState<Int?>,
    private val mediaRatios: SnapshotStateMap<String, Float>,
    private val mediaScope: CoroutineScope,
    private val onFavorite: (() -> Unit)?,
    private val favorited: Boolean,
    private val selectionKnown: Boolean,
    private val workVote: WorkVoteUi,
    private val castVote: (String) -> Unit,
    private val canPlayOnline: Boolean,
    private val onRun: (() -> Unit)?,
    private val bothActionsUnavailable: Boolean,
    private val apkDownloadAvailable: Boolean,
    private val apkDownloadBusyDelegate: MutableState<Boolean>,
    private val apkDownloadLabel: String,
    private val onRequestLogin: (() -> Unit)?,
    private val apkDownloadScope: CoroutineScope,
    private val detail: AppDetail?,
    private val availability: WorkAvailability?,
    private val loading: Boolean,
    private val detailSections: List<Pair<String, String>>,
    private val selectedDetailSectionDelegate: MutableState<Int>,
    private val onOpenCommunity: ((CommunityPostType) -> Unit)?,
    private val activeDetailContent: String,
    private val activeDetailSection: Pair<String, String>,
    private val informationExpandedDelegate: MutableState<Boolean>,
    private val detailTags: List<String>,
    private val competitionTagsDelegate: State<Set<String>>,
    private val comments: List<BulletComment>,
    private val authorOnlyDelegate: MutableState<Boolean>,
) {

    // As an operator, an instance is called like a composable function, body(commentContent). The
    // list and the effect are both emitted on every call.
    @Composable
    operator fun invoke(commentContent: WorkCommentListContent) {
        // The effect is cancelled and restarted only when one of these four keys changes.
        // mediaCount is a key because it decides whether the media item exists, and that shifts
        // the position of everything after it. For example, the actions item sits at index 1 with
        // zero media and at index 2 with any media. A change to commentsError, listing or the
        // delegates alone does not restart the effect.
        LaunchedEffect(
            notificationFocus,
            commentContent.threads,
            commentsLoading,
            mediaCount,
        ) {
            // The current comment content, error and list state are handed over at launch. A value
            // that changes later without touching a key is not seen by the running effect.
            commentFocusEffect(
                notificationFocus = notificationFocus,
                commentContent = commentContent,
                commentsLoading = commentsLoading,
                commentsError = commentsError,
                listing = listing,
                mediaCount = mediaCount,
                detailListState = detailListState,
                focusedCommentRequestDelegate = focusedCommentRequestDelegate,
                commentPagesDelegate = commentPagesDelegate,
            )
        }
        // Side padding is 20dp on tablets and 16dp otherwise. The 88dp bottom padding adds to the
        // 24dp closing spacer, so the list can scroll 112dp past the last comment.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = detailListState,
            contentPadding = PaddingValues(
                start = if (tabletDetail) 20.dp else 16.dp,
                end = if (tabletDetail) 20.dp else 16.dp,
                bottom = 88.dp,
            ),
        ) {
            // Each key carries listing.id. When the listing changes, every item counts as new and
            // any per-item remembered state is dropped instead of carried over to the other work.
            item(key = "identity:${listing.id}") {
                identityItem(
                    onOpenAuthor = onOpenAuthor,
                    listing = listing,
                    authorAvatar = authorAvatar,
                    authorName = authorName,
                    ownAuthor = ownAuthor,
                    loggedIn = loggedIn,
                    authorFollow = authorFollow,
                    onRequestFollowLogin = onRequestFollowLogin,
                    vm = vm,
                    followPendingDelegate = followPendingDelegate,
                )
            }
            // A count of zero or less omits the media item entirely, so no empty media slot is
            // laid out.
            if (mediaCount > 0) {
                item(key = "media:${listing.id}") {
                    mediaItem(
                        mediaCount = mediaCount,
                        detailMedia = detailMedia,
                        mediaScope = mediaScope,
                        listing = listing,
                        mediaRatios = mediaRatios,
                        fullscreenMediaIndexDelegate = fullscreenMediaIndexDelegate,
                    )
                }
            }
            // This item also receives the list state, the same one the focus effect and the list
            // use.
            item(key = "actions:${listing.id}") {
                actionsItem(
                    listing = listing,
                    detailListState = detailListState,
                    onFavorite = onFavorite,
                    favorited = favorited,
                    selectionKnown = selectionKnown,
                    workVote = workVote,
                    castVote = castVote,
                    canPlayOnline = canPlayOnline,
                    tabletDetail = tabletDetail,
                    onRun = onRun,
                    bothActionsUnavailable = bothActionsUnavailable,
                    apkDownloadAvailable = apkDownloadAvailable,
                    apkDownloadLabel = apkDownloadLabel,
                    apkDownloadBusyDelegate = apkDownloadBusyDelegate,
                    loggedIn = loggedIn,
                    onRequestLogin = onRequestLogin,
                    apkDownloadScope = apkDownloadScope,
                    vm = vm,
                )
            }
            // Support takes both the nullable detail and the availability. It also takes the
            // loading flag, so it can be composed before the detail has arrived.
            item(key = "support:${listing.id}") {
                supportItem(
                    listing = listing,
                    detail = detail,
                    availability = availability,
                    loading = loading,
                    vm = vm,
                    bothActionsUnavailable = bothActionsUnavailable,
                )
            }
            // The tabs get the MutableState itself rather than its value. A change made through it
            // re-keys the body item below.
            item(key = "section-tabs:${listing.id}") {
                sectionTabsItem(
                    detailSections = detailSections,
                    selectedDetailSectionDelegate = selectedDetailSectionDelegate,
                )
            }
            // Keyed by the selected section so the body item changes with the tab.
            item(key = "section-body:${listing.id}:${selectedDetailSectionDelegate.value}") {
                // The active section and its content are worked out by the caller. This item
                // receives them together with the selection holder.
                sectionBodyItem(
                    listing = listing,
                    detail = detail,
                    vm = vm,
                    onRequestLogin = onRequestLogin,
                    onOpenCommunity = onOpenCommunity,
                    activeDetailContent = activeDetailContent,
                    activeDetailSection = activeDetailSection,
                    selectedDetailSectionDelegate = selectedDetailSectionDelegate,
                )
            }
            // Placed after the section body and before information, as its doc states.
            item(key = "banner:${listing.id}") {
                bannerItem()
            }
            // Competition tags come as a State, so their value is read inside the information
            // item, not here.
            item(key = "information:${listing.id}") {
                informationItem(
                    informationExpandedDelegate = informationExpandedDelegate,
                    listing = listing,
                    detailTags = detailTags,
                    competitionTagsDelegate = competitionTagsDelegate,
                )
            }
            // A null callback is passed through unchanged. This call does not hide the item.
            item(key = "community:${listing.id}") {
                communityItem(onOpenCommunity)
            }
            // The tabs receive the raw comments, the page map holder and the author-only toggle.
            // The same notification focus also drives the effect above.
            item(key = "comment-tabs:${listing.id}") {
                commentTabsItem(
                    notificationFocus = notificationFocus,
                    commentsLoading = commentsLoading,
                    listing = listing,
                    comments = comments,
                    commentPagesDelegate = commentPagesDelegate,
                    authorOnlyDelegate = authorOnlyDelegate,
                )
            }
            // This is called in the list scope rather than inside item, so the comment content
            // adds its own entries between the tabs and the bottom spacer.
            workCommentItems(commentContent)
            // This is the only fixed key without listing.id. It stays unique because the list has
            // one bottom item.
            item(key = "detail-bottom") {
                detailBottomItem()
            }
        }
    }

    /** The work's banner ad between the section body and the information block. */
    @Composable
    private fun bannerItem() {
        // Only the listing id selects the banner here. The second argument is always true from
        // this screen.
        WorkDetailBanner(listing.id, true)
    }

    /** The end of the list: room for the comment composer over it. */
    @Composable
    private fun detailBottomItem() {
        // Together with the 88dp content padding, this leaves 112dp of space under the final
        // comment.
        Spacer(Modifier.height(24.dp))
    }
}
