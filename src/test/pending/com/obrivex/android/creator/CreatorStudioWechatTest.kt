// Kept from CreatorStudioTest: since the parts' shell joins merged, these time out waiting for the studio's works and Earnings
// page (its request is cancelled as the composition leaves); back into CreatorStudioTest once that is found.
    @Test
    fun wechatAuthorizationStopsBeforeThePrivacyConsent() {
        val id = signIn("13900000111")
        showStudio(CreatorStudioSection.Earnings)
        compose.waitFor("授权本人收款微信")
        compose.onNodeWithText("授权本人收款微信").performScrollTo().performClick()
        // The server opened an authorization; the app refuses to open WeChat before the startup consent.
        compose.waitFor("请先完成隐私确认后重试")
        assertNotNull(TestServer.server.creator.payouts.getValue(id).state)
    }

    @Test
    fun theSignedInAuthorManagesTheWorksTheServerLists() {
        // The author of the stand-in's works.
        signIn("13800000000")
        showStudio(CreatorStudioSection.Works)
        compose.waitFor("作品 1")
        compose.onAllNodesWithText("管理").onFirst().performClick()
        compose.waitFor("返回列表")
        compose.onNodeWithText("返回列表").performClick()
        compose.waitFor("管理")
    }

