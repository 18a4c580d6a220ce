package com.obrivex.android.creator

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.obrivex.android.TestServer
import com.obrivex.android.runtime.FakeAndroidKeyStore
import com.obrivex.android.signInBeforeStart
import com.obrivex.android.ui.CreatorStudioSection
import com.obrivex.android.until
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio's income centre from the app's start: balance, gifts, products, the ledger a page at a time, and the payouts tab. */
@RunWith(RobolectricTestRunner::class)
class CreatorEarningsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    /** Scrolls the page to [text] once it shows (the page's items are read from the server one by one). */
    private fun scrollTo(text: String) {
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "「$text」 did not show in 60 s: " + compose.onRoot().printToString() }
            compose.until(60_000) { true }
            Thread.sleep(100)
        }
    }

    @Test
    fun theWalletShowsTheLedgersBalancePagesThroughItsEntriesAndThePayoutsTabItsEmptyState() {
        val user = signInBeforeStart("13800000007")
        // 21 sales of ¥1.00: the balance is their sum, the newest twenty make the first page.
        TestServer.server.creator.ledger[user] = MutableList(21) { i ->
            mapOf("entryType" to "SALE", "amountCents" to 100, "description" to "订单 ${i + 1}", "createdAt" to "2026-01-01T10:00:00Z")
        }
        compose.openStudioSection(CreatorStudioSection.Earnings)
        scrollTo("¥21.00")
        scrollTo("订单 21")
        scrollTo("1 / 2")
        compose.onNodeWithText("下一页").performSemanticsAction(SemanticsActions.OnClick)
        scrollTo("2 / 2")
        scrollTo("订单 1")
        // The payouts tab (WeChat payouts are enabled): none was asked for.
        scrollTo("提现记录")
        compose.onNodeWithText("提现记录").performSemanticsAction(SemanticsActions.OnClick)
        scrollTo("暂无提现记录")
    }
}
