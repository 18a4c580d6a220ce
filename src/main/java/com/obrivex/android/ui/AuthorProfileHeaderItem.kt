/*
 * Renders the author profile header as a lazy-list item by mapping the optional social profile
 * onto CommunityAuthorHeader and wiring its report and follow actions. Both actions first check
 * loggedIn and call onRequestLogin when it is false. Follow uses the shared followBusy state as a
 * guard: it is set before toggleAuthorFollow and cleared in that call's callback, which then shows
 * a toast.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obrivex.android.platform.ContentReportTarget
import com.obrivex.android.platform.ContentReportTargetType
import com.obrivex.android.platform.UserSocialProfile

@Composable internal fun LazyItemScope.authorProfileHeaderItem(
  authorId: String,
  authorName: String,
  authorHandle: String,
  avatarUrl: String?,
  bannerUrl: String?,
  bio: String?,
  profile: UserSocialProfile?,
  receivedLikes: Long?,
  isOwnProfile: Boolean,
  following: Boolean,
  mutual: Boolean,
  onClose: () -> Unit,
  onMessage: () -> Unit,
  loggedIn: State<Boolean>,
  vm: AppViewModel,
  onRequestLogin: () -> Unit,
  followBusy: MutableState<Boolean>,
  loading: Boolean,
) {
  val creatorVerified = profile?.creatorVerified == true
  // Syncing shows only while loading with no profile yet; once a profile exists the flag stays off
  // even if loading continues.
  val loadingProfile = loading && profile == null
  CommunityAuthorHeader(
    authorId = authorId,
    displayName = authorName,
    handle = authorHandle,
    avatarUrl = avatarUrl.orEmpty(),
    bannerUrl = bannerUrl.orEmpty(),
    bio = bio.orEmpty(),
    isVerifiedCreator = creatorVerified,
    receivedLikes = receivedLikes,
    extraCount1 = profile?.workCount,
    extraCount2 = profile?.postCount,
    followingCount = profile?.followingCount,
    followerCount = profile?.followerCount,
    syncing = loadingProfile,
    isSelf = isOwnProfile,
    extraFlag = loggedIn.value,
    following = following,
    mutual = mutual,
    followBusy = followBusy.value,
    onClose = onClose,
    onMessage = onMessage,
    onRequestLogin = onRequestLogin,
    onReport = {
      if (!loggedIn.value) {
        onRequestLogin()
      } else if (
        !vm.openContentReport(
          ContentReportTarget(
            type = ContentReportTargetType.USER,
            id = authorId,
            displayTitle = authorName.ifBlank { "用户 $authorId" },
          ),
        )
      ) {
        // A false result from openContentReport is handled like being logged out, so the login
        // prompt opens.
        onRequestLogin()
      }
    },
    onFollow = {
      if (!loggedIn.value) {
        onRequestLogin()
      } else if (!followBusy.value) {
        // Set before the request so repeat taps fail the guard above; only the callback resets it.
        followBusy.value = true
        vm.toggleAuthorFollow(authorId) { ok, nowFollowing ->
          followBusy.value = false
          // Failure takes precedence; nowFollowing chooses the toast only when ok is true.
          showToast(if (!ok) "关注操作失败，请稍后重试" else if (nowFollowing) "已关注" else "已取消关注")
        }
      }
    },
  )
}
