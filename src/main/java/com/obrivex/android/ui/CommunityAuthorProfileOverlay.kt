/*
 * Draws a full-screen public profile for one author by merging the view model's author state with
 * fallbacks taken from that author's first listing. CommunityAuthorProfileOverlay collects the
 * profile, app list, loading, error, login and account-generation flows and keeps only entries
 * whose ids match authorId. It derives the name, handle, images and bio, then passes them with
 * several live State objects to CommunityAuthorProfileOverlayContent. PublicAuthorPostOverlay is
 * drawn after that content so it sits on top. CommunityAuthorHeader assembles the banner header,
 * the verification card, the follow actions and the more-menu sheet, and the other composables
 * supply avatar, metric, warning, loading, empty and error pieces.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing

/**
 * visible and backEnabled let a caller keep this overlay composed while hiding it, or while
 * routing back presses elsewhere.
 */
@Composable
fun CommunityAuthorProfileOverlay(
    vm: AppViewModel,
    authorId: String,
    onClose: () -> Unit,
    onRequestLogin: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
    onMessage: () -> Unit,
    visible: Boolean = true,
    backEnabled: Boolean = true,
) {
    // Returning before any flow is collected means a hidden overlay subscribes to nothing, starts
    // no sync or load effect and registers no back handler.
    if (!visible) return
    val pageMotionActive = LocalPageMotionActive.current
    val publicAuthorContent = rememberPublicAuthorContent(vm, authorId)
    val loadedAuthorProfile by vm.authorProfile.collectAsState()
    val authorApps by vm.authorApps.collectAsState()
    // The view model holds one profile and one app list, so a profile whose userId differs from
    // authorId counts as absent and listings by other authors are dropped. Another author's data
    // is never shown under this id.
    val authorProfile = loadedAuthorProfile?.takeIf { it.userId == authorId }
    val listings = authorApps.filter { it.authorId == authorId }
    // Loading, error, login and follow-busy are also kept as State objects because the content
    // composable takes the State itself rather than a snapshot value.
    val authorAppsLoadingState = vm.authorAppsLoading.collectAsState()
    val authorAppsLoading by authorAppsLoadingState
    val authorAppsErrorState = vm.authorAppsError.collectAsState()
    val authorAppsError by authorAppsErrorState
    val loggedInState = vm.loggedIn.collectAsState()
    val loggedIn by loggedInState
    val profile by vm.profile.collectAsState()
    val accountUiGeneration by vm.accountUiGeneration.collectAsState()
    // The sync block is keyed on the pair of authorId and account generation, and it is active
    // only while no post detail from this author's content is open.
    LiveStateSync(authorId to accountUiGeneration, visible && !publicAuthorContent.detailOpen) {
        vm.syncVisibleAuthor(authorId)
    }
    // Both flags are keyed on account generation and authorId, so a login change or a switch to
    // another author resets them to false.
    var moreMenuOpen by remember(accountUiGeneration, authorId) { mutableStateOf(false) }
    val followBusyState = remember(accountUiGeneration, authorId) { mutableStateOf(false) }

    // The effect relaunches when the author, login state, account generation or motion flag
    // changes, and it requests the works only while pageMotionActive is true. When the flag turns
    // true again, the effect relaunches and the load is requested.
    LaunchedEffect(authorId, loggedIn, accountUiGeneration, pageMotionActive) {
        if (pageMotionActive) vm.loadAuthorApps(authorId)
    }

    // The first matching listing supplies author fields while the profile is missing or has blank
    // values.
    val first = listings.firstOrNull()
    // The name is the nickname, or the username when the nickname is blank. If that is still blank
    // or there is no profile, the first listing's authorName is used, and after that a fixed
    // placeholder label. For example, nickname "" with username "neo" gives "neo", and no profile
    // with no listings gives the placeholder.
    val displayName = authorProfile?.nickname?.ifBlank { authorProfile.username.orEmpty() }
        ?.takeIf { it.isNotBlank() }
        ?: first?.authorName?.takeIf { it.isNotBlank() }
        ?: "创作者"
    // The handle is the username, or the listing's authorName when the username is blank, trimmed
    // and with one leading "@" removed. So " @neo" becomes "neo", and the header adds the "@"
    // back.
    val handle = (authorProfile?.username.orEmpty().ifBlank { first?.authorName.orEmpty() })
        .trim()
        .removePrefix("@")
    // The avatar falls back to the listing's author avatar and then to the listing's icon. It ends
    // as an empty string when all are missing, and a blank URL later selects the default artwork.
    val avatarUrl = authorProfile?.avatarUrl?.takeIf { it.isNotBlank() }
        ?: first?.authorAvatarUrl?.takeIf { it.isNotBlank() }
        ?: first?.iconUrl
        .orEmpty()
    // Banner and bio take the profile value only when it is non-blank. Otherwise the listing value
    // is used as it is, even when blank, and an empty string when there is no listing.
    val bannerUrl = authorProfile?.bannerUrl?.takeIf { it.isNotBlank() }
        ?: first?.authorBannerUrl
        .orEmpty()
    val authorBio = authorProfile?.bio?.takeIf { it.isNotBlank() }
        ?: first?.authorBio
        .orEmpty()
    // A matching profile id counts as self only while logged in, so a stale profile after logout
    // does not hide follow actions.
    val isSelf = loggedIn && profile?.id == authorId
    val isFollowing = authorProfile?.followingByMe == true
    val isMutual = authorProfile?.mutual == true
    // This is true once loading has stopped without a matching profile. The content is told the
    // profile is unavailable only when an error is also present.
    val showLoadError = !authorAppsLoading && authorProfile == null
    val authorWorkLikes = rememberPublicAuthorWorkLikes(vm, publicAuthorContent)
    // Back closes the overlay only when the caller allows it and no post detail is open, so a back
    // press while a detail is showing never calls onClose.
    val handleBack = backEnabled && !publicAuthorContent.detailOpen
    PlatformBackHandler(handleBack, onClose)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        CommunityAuthorProfileOverlayContent(
            authorId = authorId,
            authorName = displayName,
            authorHandle = handle,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            bio = authorBio,
            profile = authorProfile,
            receivedLikes = authorWorkLikes,
            loading = authorAppsLoadingState,
            isOwnProfile = isSelf,
            loggedIn = loggedInState,
            following = isFollowing,
            mutual = isMutual,
            followBusy = followBusyState,
            onClose = onClose,
            onMessage = onMessage,
            vm = vm,
            onRequestLogin = onRequestLogin,
            profileUnavailable = showLoadError && authorAppsError != null,
            content = publicAuthorContent,
            apps = listings,
            error = authorAppsErrorState,
            onOpenWork = onOpenWork,
        )
    }
    // It is placed after the Surface so its content draws above the whole profile page.
    PublicAuthorPostOverlay(publicAuthorContent, vm, onRequestLogin)
}

/**
 * syncing replaces the name with a status text, and a blank handle shows a dash. The follow and
 * message controls and the corner more-button appear only when isSelf is false.
 */
@Composable
internal fun CommunityAuthorHeader(
    authorId: String,
    displayName: String,
    handle: String,
    avatarUrl: String,
    bannerUrl: String,
    bio: String,
    isVerifiedCreator: Boolean,
    receivedLikes: Long?,
    extraCount1: Long?,
    extraCount2: Long?,
    followingCount: Long?,
    followerCount: Long?,
    syncing: Boolean,
    isSelf: Boolean,
    extraFlag: Boolean,
    following: Boolean,
    mutual: Boolean,
    followBusy: Boolean,
    onFollow: () -> Unit,
    onClose: () -> Unit,
    onRequestLogin: () -> Unit,
    onReport: () -> Unit,
    onMessage: () -> Unit,
) {
    // The sheet flag is remembered per authorId, so opening a different author starts with the
    // sheet closed.
    var moreMenuOpen by remember(authorId) { mutableStateOf(false) }
    Column {
        PublicProfileHeader(
            name = if (syncing) "正在同步资料…" else displayName,
            handle = if (handle.isNotBlank()) "@$handle" else "—",
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            bio = bio.ifBlank { "TA 还没有填写个人简介" },
            topStartOverlay = {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 10.dp, top = 7.dp),
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.72f),
                    contentColor = AppPalette.textPrimary,
                ) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            },
            topEndOverlay = if (!isSelf) {
                {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(top = 7.dp, end = 10.dp),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.72f),
                        contentColor = AppPalette.textPrimary,
                    ) {
                        IconButton(onClick = { moreMenuOpen = true }) {
                            Icon(Icons.Default.MoreHoriz, contentDescription = null)
                        }
                    }
                }
            } else {
                null
            },
            metrics = {
                PublicAuthorMetrics(receivedLikes, followingCount, followerCount)
            },
            immersiveTopBar = true,
        )
        PublicCreatorVerification(isVerifiedCreator)
        if (!isSelf) {
            PublicAuthorActions(following, mutual, followBusy, onFollow, onMessage)
        }
    }
    // The sheet's subtitle includes the "@handle" when there is one and a generic page label
    // otherwise. The first callback only closes the sheet.
    if (moreMenuOpen) {
        PublicAuthorMoreSheet(
            displayName,
            if (handle.isNotBlank()) {
                "Wovoon 号 · @$handle"
            } else {
                "Wovoon 创作者主页"
            },
            { moreMenuOpen = false },
            onMessage,
            onReport,
        )
    }
}

/**
 * The top of a public profile: the banner with the page's corner buttons over it, the avatar, the
 * name, the handle line, the bio and the metrics row. An immersive header runs its banner under
 * the status bar.
 */
@Composable
internal fun PublicProfileHeader(
    name: String,
    handle: String,
    avatarUrl: String,
    bannerUrl: String,
    bio: String,
    topStartOverlay: (@Composable BoxScope.() -> Unit)?,
    topEndOverlay: (@Composable BoxScope.() -> Unit)?,
    metrics: @Composable () -> Unit,
    immersiveTopBar: Boolean,
) {
    // An immersive header skips status-bar padding so the banner runs under the status bar. The
    // corner buttons add their own statusBarsPadding to stay reachable.
    Column(Modifier.fillMaxWidth().then(if (immersiveTopBar) Modifier else Modifier.statusBarsPadding())) {
        Box(Modifier.fillMaxWidth()) {
            // The banner is 150dp tall inside a 36dp bottom padding, so the outer box is 186dp.
            // The 72dp avatar aligned to its bottom spans 114dp to 186dp, with 36dp over the
            // banner and 36dp below it.
            Box(Modifier.fillMaxWidth().padding(bottom = 36.dp).height(150.dp).background(Color(0xFFFFE8CC))) {
                // With a blank URL, the banner area stays the flat fill color.
                if (bannerUrl.isNotBlank()) {
                    AsyncImage(bannerUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Box(Modifier.align(Alignment.BottomStart).padding(start = 16.dp).size(72.dp)) { PublicProfileAvatarContent(avatarUrl, name, true, {})() }
            // The overlays are invoked after the avatar so they draw on top. Passing this gives
            // them BoxScope, which their align modifiers need.
            topStartOverlay?.invoke(this)
            topEndOverlay?.invoke(this)
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PublicProfileNameContent(name)()
            PublicProfileIdentityContent(false, handle)()
            Text(bio, color = AppPalette.textSecondary, fontSize = 13.sp)
        }
        Box(Modifier.padding(vertical = 8.dp)) { metrics() }
    }
}

@Composable
fun PublicCreatorVerification(isVerifiedCreator: Boolean) {
    // Unverified creators get no card and take no space.
    if (!isVerifiedCreator) return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Color(0xFFE8E8E8)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Verified,
                contentDescription = null,
                tint = Color(0xFFB9923F),
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("认证创作者", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(
                    "这是一个作为认证创作者走过过程的号",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun CommunityAuthorAvatar(
    avatarUrl: String,
    displayName: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL shows the default avatar, with a description built from the display name.
        if (avatarUrl.isNotBlank()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "$displayName 的头像",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            DefaultUserAvatar(
                Modifier.fillMaxSize(),
                "$displayName 的默认头像",
            )
        }
    }
}

@Composable
private fun CommunityAuthorMetric(
    receivedLikes: Long?,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null count renders as a dash, and any other value is formatted through
        // formatInteractionCount.
        Text(
            receivedLikes?.toCompactCommunityCount() ?: "—",
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun CommunityAuthorWorkRow(
    listing: AppListing,
    onOpenWork: () -> Unit,
) {
    AppListingBasicInfoRow(listing, onOpenWork)
}

@Composable
internal fun AuthorLoadWarning(
    message: String,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        shape = AppCorners.card,
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.60f),
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.ErrorOutline, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The weight lets the message fill the row and wrap to two lines while the 36dp retry
            // button stays at the end.
            Text(
                message,
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                maxLines = 2,
            )
            IconButton(onClick = onRetry, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
}

@Composable
internal fun AuthorWorksError(message: String, onRetry: () -> Unit) {
    // The block uses the same fixed 210dp height as the loading and empty states, so switching
    // among them keeps the works area the same size.
    Column(
        modifier = Modifier.fillMaxWidth().height(210.dp).padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Default.ErrorOutline,
            null,
            Modifier.size(38.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(10.dp))
        Text("公开作品暂时没有加载成功", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(11.dp))
        OutlinedButton(onClick = onRetry, shape = AppCorners.control) {
            Text("重试")
        }
    }
}

/**
 * This is a thin alias so metric cells format counts the same way as other interaction counts.
 */
private fun Long.toCompactCommunityCount(): String = formatInteractionCount(this)

/** The author's works while their first page loads. */
@Composable
internal fun AuthorWorksLoading() {
    // A small 28dp spinner is centred in the same 210dp slot as the empty and error states.
    Box(Modifier.fillMaxWidth().height(210.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}

/** An author without published works. */
@Composable
internal fun AuthorWorksEmpty() {
    Box(Modifier.fillMaxWidth().height(210.dp), contentAlignment = Alignment.Center) {
        Text("还没有公开作品", color = AppPalette.textSecondary, fontSize = 13.sp)
    }
}
