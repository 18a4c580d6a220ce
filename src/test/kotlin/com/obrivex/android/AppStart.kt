package com.obrivex.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the stand-in server, starts WovanApp and MainActivity under
 * Robolectric against it, and writes what the screen shows to app-start/screen.png and
 * app-start/screen.txt (the semantics tree) under app/target. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("stand-in server on ${TestServer.server.baseUrl}")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runCatching {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty() }
        }
        val out = File(System.getProperty("app.start.out", "target/app-start")).apply { mkdirs() }
        File(out, "screen.txt").writeText(compose.onRoot().printToString(Int.MAX_VALUE))
        File(out, "screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screen written to ${out.absolutePath}")
    }
}
