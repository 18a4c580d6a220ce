// Kept from AdPlacementsTest: written for the earlier work page; the banner now sits in the fuller detail
// screen's header, which this test doesn't scroll to yet.
    @Test
    fun theBannerShowsOnAWorksPage() {
        host.acceptPolicies()
        host.loadAdsConfig()
        host.enableInterstitialAndBanner(minPlaySeconds = 30)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        compose.until(60_000) { vm.runtime != null }
        val listing = runBlocking { vm.runtime!!.api.fetchListingBySlug("12") }
        // The page's vote bar re-reads its state every 15 s: the test clock runs by hand.
        compose.mainClock.autoAdvance = false
        activity.setContent {
            homeStoreAppDetailPage(
                vm, Modifier, listing, null, false, false, false, false, emptyList(), false, null, false,
                {}, {}, {}, {}, {}, {}, {}, {}, {}, { _, _, _, _, _ -> }, { _, _ -> }, 0.dp, {}, {}, {}, false, {}, false,
            )
        }
        frames { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        // The banner's item comes after the work's buttons: scrolled to the top of the page.
        compose.onNode(hasScrollAction()).performScrollToIndex(3)
        frames { shown("BANNER") }
        assertEquals(listOf("102000007"), StandInAdNetwork.requests)
    }
