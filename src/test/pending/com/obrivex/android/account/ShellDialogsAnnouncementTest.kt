// Kept from ShellDialogsTest: it passes alone but times out on CI (the 公告 card's announcement never shows there);
// back into ShellDialogsTest once the cause is found.
    @Test
    fun moreTabsAnnouncementCardShowsTheLatestAndMarksItRead() {
        start()
        tab("更多").performClick()
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("公告"))
        // The card opens the latest once the inbox has read the announcements: tapped until it does.
        compose.until(15_000) {
            if (!shown("最新公告")) compose.onNodeWithText("公告").performSemanticsAction(SemanticsActions.OnClick)
            shown("欢迎") && shown("最新公告")
        }
        val rt = vm.runtime!!
        val latest = runBlocking { ApiAnnouncementSource(rt.api).page(0).first() }
        val receipts = AnnouncementReceipts(uiKeyValueStore(), rt.authStore.currentAuth()?.userId)
        assertTrue(!receipts.isRead(latest))
        compose.onNodeWithText("我已阅读").performClick()
        compose.until(15_000) { !shown("最新公告") }
        assertTrue(receipts.isRead(latest))
    }

