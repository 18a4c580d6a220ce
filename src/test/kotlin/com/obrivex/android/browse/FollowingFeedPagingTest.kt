/*
 * Calls syncFeedPaging twice with the pager on the last of two feed pages, then checks that
 * followingPage moved from 0 to 1, not 2. FakeAndroidKeyStore is installed before the activity and
 * AppViewModel are created.
 */
package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.obrivex.android.platform.AppListing
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.RecommendationFeedPage
import com.obrivex.android.ui.syncFeedPaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Home's following feed near its end asks for the next page once, however often the check runs before the load starts. */
@RunWith(RobolectricTestRunner::class)
class FollowingFeedPagingTest {
    @Test
    fun aSecondPagingCheckBeforeTheLoadStartsAsksForOnePage() {
        FakeAndroidKeyStore.install()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // Two listings, w0 and w1, with every other field blank or zero.
        val feed = List(2) {
            AppListing("w$it", title = "", subtitle = "", summary = "", tags = "", categoryName = "", authorId = "", authorName = "",
                iconUrl = "", coverUrl = "", videoUrl = "", playUrl = "", screenshots = emptyList(), views = 0, likes = 0, favorites = 0, downloads = 0)
        }
        val pages = listOf(RecommendationFeedPage(0), RecommendationFeedPage(1))
        // A currentPage of 1 with pages.size at 2 puts the pager on the last page.
        val pager = PagerState(currentPage = 1) { pages.size }
        val followingLoading = mutableStateOf(false)
        val followingPage = mutableIntStateOf(0)
        // The following feed sits on its last work; the check runs twice before the screen's page load starts.
        repeat(2) {
            // Only followingLoading and followingPage are the same objects across both calls;
            // every other state argument is fresh each time, so the second call sees only what the
            // first left in these two.
            syncFeedPaging(
                feed, pages, pager, false, true, vm,
                mutableStateOf(false), mutableStateOf(true), mutableStateOf<String?>(null), mutableIntStateOf(1),
                followingLoading, mutableStateOf(true), mutableStateOf<String?>(null), followingPage,
            )
        }
        assertEquals(1, followingPage.intValue)
    }
}
