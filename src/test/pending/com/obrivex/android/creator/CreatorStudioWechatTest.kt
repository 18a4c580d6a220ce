// Kept from CreatorStudioTest: since the parts' shell joins merged, it times out waiting for the studio's Earnings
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

