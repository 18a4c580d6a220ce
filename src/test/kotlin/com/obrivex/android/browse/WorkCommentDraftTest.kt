package com.obrivex.android.browse

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.input.TextFieldValue
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.ui.WorkCommentDraft
import com.obrivex.android.ui.rememberWorkCommentDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A work's comment draft is kept in its store: a later composer for the same work gets text and reply back. */
@RunWith(RobolectricTestRunner::class)
class WorkCommentDraftTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aDraftAndItsReplyComeBackInTheNextComposer() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The app's runtime (started by its AppViewModel) sets up the data directory the store writes in.
        signedInViewModel(activity, compose, "13800000704")
        var draft: WorkCommentDraft? = null
        activity.setContent { draft = rememberWorkCommentDraft("work-9") }
        compose.waitForIdle()
        val first = draft!!
        first.replyTo(BulletComment("c1", "9", "u1", "ming", "小明", "", "hi", false, false, "2026-01-01"))
        first.edit(TextFieldValue("好玩"))
        activity.setContent { }
        compose.waitForIdle()
        activity.setContent { draft = rememberWorkCommentDraft("work-9") }
        compose.waitForIdle()
        val second = draft!!
        assertNotSame(first, second)
        assertEquals("好玩", second.value.text)
        assertEquals("小明", second.reply!!.name)
        assertEquals("c1", second.beginSend()!!.parentId)
    }
}
