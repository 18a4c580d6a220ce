/*
 * Reads shipped Compose resources under Robolectric through the generated Res accessors: a JSON
 * file, a PNG and a font. Each check only confirms that the bytes exist and have the expected
 * shape.
 */
package com.obrivex.android.resources

import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The font-bytes helper and the system resource environment are behind these opt-in APIs.
 */
@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
@RunWith(RobolectricTestRunner::class)
class ResTest {
    @Test
    fun resReadsTheShippedComposeResources() = runBlocking {
        // Parsed leniently; the parse result may be null, which assertNotNull below also catches.
        val guide = JsonValue.parseLenient(Res.readBytes("files/creator-content.json").decodeToString())
        assertNotNull(guide?.get("features"))
        val png = Res.readBytes("drawable/brand_mark.png")
        // Only the first four bytes are compared against the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // Non-empty bytes show that the font resource resolves for the system environment.
        assertTrue(getFontResourceBytes(getSystemResourceEnvironment(), Res.font.rank_display).isNotEmpty())
    }
}
