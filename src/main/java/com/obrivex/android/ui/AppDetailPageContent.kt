/*
 * Lays out the work detail page by composing a full-size BoxWithConstraints and forwarding each of
 * its parameters, unchanged and under the same name, to AppDetailPageBody. It keeps no state and
 * computes nothing of its own. The MutableState, State and SnapshotStateMap arguments belong to
 * the caller, so whatever the body reads or writes through them is shared with the caller and
 * outlives recomposition of this function. Both CoroutineScope arguments also come from the
 * caller, so coroutines started on them are cancelled with those scopes, not with this composable.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.fillMaxSize

import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AppMediaAsset
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.BulletCommentPage
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.UserProfile
import com.obrivex.android.platform.UserSocialProfile
import com.obrivex.android.platform.WorkAvailability
import com.obrivex.android.platform.WorkCommentOrder

import kotlinx.coroutines.CoroutineScope

/**
 * The parameter list mirrors AppDetailPageBody one to one, so a new value for the body must be
 * added both here and in the call below, and every caller must supply it because no parameter has
 * a default. Plain values such as loading or favorited are read-only inputs for this composition,
 * while holders such as selectedDetailSection or fullscreenMediaIndex let the body change state
 * the caller also sees. onDeleteComment and onSubmitComment return nothing; their outcome comes
 * back through the lambda passed as their last argument.
 */
@Composable
internal fun AppDetailPageContent(
    composerBottomInset: Dp,
    detailError: Boolean,
    loading: Boolean,
    onBack: () -> Unit,
    detailMoreMenuOpen: MutableState<Boolean>,
    loggedIn: Boolean,
    detailShareDialogOpen: MutableState<Boolean>,
    onRequestShareLogin: () -> Unit,
    canReport: Boolean,
    onReport: () -> Unit,
    listing: AppListing,
    vm: AppViewModel,
    comments: List<BulletComment>,
    commentsLoading: Boolean,
    commentsError: String?,
    onRetryComments: () -> Unit,
    commentDraft: WorkCommentDraft,
    onRequestLogin: () -> Unit,
    onDeleteComment: (BulletComment, (Boolean) -> Unit) -> Unit,
    notificationFocus: NotificationCommentFocus?,
    detailListState: LazyListState,
    commentOrder: WorkCommentOrder,
    authorOnly: MutableState<Boolean>,
    viewerProfile: State<UserProfile?>,
    commentPages: State<Map<String, BulletCommentPage>>,
    mediaCount: Int,
    focusedCommentRequest: MutableState<Long>,
    onOpenAuthor: () -> Unit,
    authorAvatar: String,
    authorName: String,
    ownAuthor: Boolean,
    authorFollow: UserSocialProfile?,
    followPending: MutableState<Boolean>,
    onRequestFollowLogin: () -> Unit,
    detailMedia: List<AppMediaAsset>,
    fullscreenMediaIndex: MutableState<Int?>,
    mediaRatios: SnapshotStateMap<String, Float>,
    mediaScope: CoroutineScope,
    onFavorite: () -> Unit,
    favorited: Boolean,
    selectionKnown: Boolean,
    workVote: WorkVoteUi,
    castVote: (String) -> Unit,
    canPlayOnline: Boolean,
    onRun: () -> Unit,
    bothActionsUnavailable: Boolean,
    apkDownloadAvailable: Boolean,
    apkDownloadBusy: MutableState<Boolean>,
    apkDownloadLabel: String,
    apkDownloadScope: CoroutineScope,
    detail: AppDetail?,
    availability: WorkAvailability,
    detailSections: List<Pair<String, String>>,
    selectedDetailSection: MutableState<Int>,
    onOpenCommunity: (CommunityPostType) -> Unit,
    activeDetailContent: String,
    activeDetailSection: Pair<String, String>,
    informationExpanded: MutableState<Boolean>,
    detailTags: List<String>,
    competitionTags: State<Set<String>>,
    commentsVisible: State<Boolean>,
    onSubmitComment: (String, String, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    keyboardOpen: Boolean,
    bottomInset: Dp,
) {
    // fillMaxSize makes the box take all the space the parent offers; the constraints this scope
    // exposes are not read in this lambda, so the body is simply placed inside that full-size box.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Arguments go by name because several neighbours share a type: composerBottomInset and
        // bottomInset are both Dp, authorAvatar and authorName are both String, and many are
        // Boolean, so a positional call that swapped two of them would still compile but show the
        // wrong value.
        AppDetailPageBody(
            composerBottomInset = composerBottomInset,
            detailError = detailError,
            loading = loading,
            onBack = onBack,
            detailMoreMenuOpen = detailMoreMenuOpen,
            loggedIn = loggedIn,
            detailShareDialogOpen = detailShareDialogOpen,
            onRequestShareLogin = onRequestShareLogin,
            canReport = canReport,
            onReport = onReport,
            listing = listing,
            vm = vm,
            comments = comments,
            commentsLoading = commentsLoading,
            commentsError = commentsError,
            onRetryComments = onRetryComments,
            commentDraft = commentDraft,
            onRequestLogin = onRequestLogin,
            onDeleteComment = onDeleteComment,
            notificationFocus = notificationFocus,
            detailListState = detailListState,
            commentOrder = commentOrder,
            authorOnly = authorOnly,
            viewerProfile = viewerProfile,
            commentPages = commentPages,
            mediaCount = mediaCount,
            focusedCommentRequest = focusedCommentRequest,
            onOpenAuthor = onOpenAuthor,
            authorAvatar = authorAvatar,
            authorName = authorName,
            ownAuthor = ownAuthor,
            authorFollow = authorFollow,
            followPending = followPending,
            onRequestFollowLogin = onRequestFollowLogin,
            detailMedia = detailMedia,
            fullscreenMediaIndex = fullscreenMediaIndex,
            mediaRatios = mediaRatios,
            mediaScope = mediaScope,
            onFavorite = onFavorite,
            favorited = favorited,
            selectionKnown = selectionKnown,
            workVote = workVote,
            castVote = castVote,
            canPlayOnline = canPlayOnline,
            onRun = onRun,
            bothActionsUnavailable = bothActionsUnavailable,
            apkDownloadAvailable = apkDownloadAvailable,
            apkDownloadBusy = apkDownloadBusy,
            apkDownloadLabel = apkDownloadLabel,
            apkDownloadScope = apkDownloadScope,
            detail = detail,
            availability = availability,
            detailSections = detailSections,
            selectedDetailSection = selectedDetailSection,
            onOpenCommunity = onOpenCommunity,
            activeDetailContent = activeDetailContent,
            activeDetailSection = activeDetailSection,
            informationExpanded = informationExpanded,
            detailTags = detailTags,
            competitionTags = competitionTags,
            commentsVisible = commentsVisible,
            onSubmitComment = onSubmitComment,
            keyboardOpen = keyboardOpen,
            bottomInset = bottomInset,
        )
    }
}
