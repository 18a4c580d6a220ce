package com.obrivex.android.creator

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AndroidKeyValueStore

// What the tests that drive the app from its start share: signing in before the app starts and
// waiting for a text while the main looper runs.

/** Signs [phone] in the way AuthStore reads it, before the app starts. */
internal fun signInBeforeStart(phone: String): String {
    val server = TestServer.server
    val account = server.auth.accountForPhone(phone)
    val session = server.auth.issueSession(account)
    val app = ApplicationProvider.getApplicationContext<Context>()
    AndroidKeyValueStore(app.getSharedPreferences("obrivex", Context.MODE_PRIVATE)).apply {
        putSensitiveString("auth_access_token", session.getValue("accessToken") as String)
        putSensitiveString("auth_refresh_token", session.getValue("refreshToken") as String)
        putString("auth_user_id", account.id)
        putLong("auth_expires_at", System.currentTimeMillis() + 3_600_000L)
    }
    return account.id
}

/** The More tab's page: the one list that scrolls vertically. */
internal fun ComposeTestRule.morePage() = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

internal fun ComposeTestRule.tab(label: String) = onNode(isSelectable() and hasText(label))
