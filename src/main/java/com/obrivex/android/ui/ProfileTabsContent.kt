package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.MyActionItem
import com.obrivex.android.platform.UserProfile

/**
 * Tab bar for a signed-in profile. Any count passed as null is left out of the tab.
 */
internal class ProfileTabsContent(
    private val selectedTabDelegate: MutableState<ProfilePartProfileTab>,
    private val profileDelegate: State<UserProfile?>,
    private val favoritesDelegate: State<List<MyActionItem>>,
    private val favoritePostsDelegate: State<List<CommunityPostSummary>>,
    private val contentStatusDelegate: State<Map<String, String>>,
    private val likesDelegate: State<List<MyActionItem>>,
    private val likedPostsDelegate: State<List<CommunityPostSummary>>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedBits: Int) {
        if (changedBits and 0x3 == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -246913397,
                    changedBits,
                    -1,
                    "com.obrivex.android.ui.ProfileScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:433)",
                )
            }
            val tab = selectedTabDelegate.value
            // A missing profile or a count of zero or less gives null, not 0, so the tab shows no
            // number.
            val workCount = profileDelegate.value?.workCount?.takeIf { it > 0L }
            val postCount = profileDelegate.value?.postCount?.takeIf { it > 0L }
            // Counts are only shown once all of their sources have finished loading.
            val favoriteCount = (favoritesDelegate.value.size + favoritePostsDelegate.value.size)
                .toLong().takeIf {
                    // Both keys must pass contentReady, or the count stays null even when the
                    // lists already hold items. When ready, 3 favorites plus 2 favorite posts give
                    // 5.
                    contentReady(contentStatusDelegate, "favorites") && contentReady(contentStatusDelegate, "favoritePosts")
                }
            val likeCount = (likesDelegate.value.size + likedPostsDelegate.value.size)
                .toLong().takeIf {
                    contentReady(contentStatusDelegate, "likes") && contentReady(contentStatusDelegate, "likedPosts")
                }
            composer.startReplaceGroup(-1669447283)
            // The setter writes through the state object, so it is rebuilt only when that object
            // is replaced, not when its value changes.
            val invalid = composer.changed(selectedTabDelegate)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { nextTab: ProfilePartProfileTab -> selectedTabDelegate.value = nextTab }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val updateTab = remembered as (ProfilePartProfileTab) -> Unit
            composer.endReplaceGroup()
            ProfilePartProfileTabs(
                tab,
                workCount,
                postCount,
                favoriteCount,
                likeCount,
                null,
                updateTab,
                composer,
                196608,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
