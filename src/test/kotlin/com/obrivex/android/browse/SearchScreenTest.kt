package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.TestServer
import com.obrivex.android.platform.AppListing
import com.obrivex.android.ui.AppViewModel
import com.obrivex.android.ui.StoreSearchScreen
import com.obrivex.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Search against the stand-in: a found work opens, an unknown word finds nothing. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aWorkIsFoundAndOpensAndAnUnknownWordFindsNothing() {
        TestServer.server
        val opened = mutableListOf<AppListing>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            StoreSearchScreen(viewModel<AppViewModel>(), {}, { opened += it }, {})
        }
        compose.waitFor("热门作品")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("作品 12")
        field.performImeAction()
        compose.waitFor("已显示全部结果")
        compose.onAllNodesWithText("作品 12").filter(hasSetTextAction().not()).onFirst().performClick()
        assertEquals("12", opened.single().id)

        field.performTextClearance()
        field.performTextInput("没有这样的作品")
        field.performImeAction()
        compose.waitFor("没有找到结果")
    }
}
