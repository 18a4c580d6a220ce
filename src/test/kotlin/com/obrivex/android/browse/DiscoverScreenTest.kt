package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.obrivex.android.startApp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bytedance.sdk.openadsdk.StandInAdNetwork
import com.obrivex.android.TestServer
import com.obrivex.android.ads.AdsTestHost
import stubs.server.AdPlacement
import com.obrivex.android.platform.AndroidAppForeground
import com.obrivex.android.platform.AppListing
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.RealDiscoverScreen
import com.obrivex.android.until
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Discover tab against the stand-in: the official picks, a card's footer, the category panel's tiers and the grid's ad cell. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DiscoverScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The app is in the foreground (the process lifecycle is not started under Robolectric: the
    // merged manifest's startup provider is missing here), so the shelves load.
    @Before
    fun foreground() = AndroidAppForeground.setInteractive(true)

    // Runs first (the app's start sets up the image loader before any card draws). From the app's start: the Discover tab's list opens with its header, whose search opens the
    // search overlay; tapping Discover again opens its category panel.
    @Test
    fun aBottomBarsDiscoverTabFromStartSearchesFromItsListsHeaderAndReopensItsCategoryPanel() {
        compose.startApp()
        fun tab(label: String) = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label))
        tab("发现").performClick()
        compose.waitFor("作品 1", 30_000)
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitFor("热门作品", 30_000)
        compose.onNodeWithContentDescription("返回").performClick()
        compose.until(30_000) { compose.onAllNodesWithText("热门作品").fetchSemanticsNodes().isEmpty() }
        tab("发现").performClick()
        compose.waitFor("全部分类", 30_000)
    }

    @Test
    fun officialPicksShowAndACardOpensItsWork() {
        TestServer.server
        val opened = mutableListOf<AppListing?>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RealDiscoverScreen(viewModel<AppViewModel>(), Modifier, 0.dp, true, true, {}, {}, { opened += it }, 0L, false, {})
        }
        compose.waitFor("首推")
        compose.waitFor("作品 1")
        compose.onAllNodesWithText("作品 1").onFirst().performClick()
        assertEquals("1", opened.single()?.id)
    }

    // A card's footer: the work's category as its tag, then its counters.
    @Test
    fun aCardsFooterShowsItsTagAndCounters() {
        TestServer.server
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RealDiscoverScreen(viewModel<AppViewModel>(), Modifier, 0.dp, true, true, {}, {}, {}, 0L, false, {})
        }
        compose.waitFor("作品 1")
        // Work 1 is an action game, work 2 a tool.
        compose.waitFor("动作")
        compose.waitFor("工具")
        compose.until { compose.onAllNodesWithContentDescription("评论").fetchSemanticsNodes().isNotEmpty() }
        compose.until { compose.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().isNotEmpty() }
    }

    // The category panel ranks the games' categories into tiers; each tier heading counts its
    // categories and each category shows its works counted in the loaded catalogue.
    @Test
    fun theCategoryPanelsTiersCountTheirCategoriesAndWorks() {
        TestServer.server
        var selected = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RealDiscoverScreen(viewModel<AppViewModel>(), Modifier, 0.dp, true, true, {}, {}, {}, 0L, true, { selected += 1 })
        }
        compose.waitFor("冷门", 30_000)
        compose.until(30_000) { compose.onAllNodesWithText("1类").fetchSemanticsNodes().size == 2 }
        compose.waitFor("益智（10）", 30_000)
        compose.waitFor("动作（10）")
        // The cold tier holds no category.
        compose.waitFor("暂无作品")
        compose.onNodeWithText("益智（10）").performClick()
        compose.until { selected == 1 }
    }

    // With the discovery placement on and an ad every two works, the official grid's ad cell
    // stands after its first two picks and asks the ad network for the placement's slot.
    @Test
    fun theOfficialGridsAdCellAsksForTheDiscoveryPlacement() {
        val host = AdsTestHost()
        host.acceptPolicies()
        host.ads.place(AdPlacement("DISCOVERY", "102000003", minIntervalSeconds = 0, dailyLimit = 5, feedInterval = 2))
        host.loadAdsConfig()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RealDiscoverScreen(viewModel<AppViewModel>(), Modifier, 0.dp, true, true, {}, {}, {}, 0L, false, {})
        }
        compose.waitFor("作品 1")
        compose.until(30_000) { StandInAdNetwork.requests.isNotEmpty() }
        assertEquals("102000003", StandInAdNetwork.requests.firstOrNull())
        host.stop()
    }
}
