/*
 * Checks that fragment parameters are found when they are not first in the fragment. A URL that
 * already names an orientation is returned unchanged even when another one is requested.
 * WorkPlayerState takes the URL's orientation over its request's, and capabilities listed after
 * the orientation are read into a set.
 */
package com.obrivex.android.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** A launch url's fragment parameters, joined with '&' as ensureRuntimeOrientationFragment joins them. */
class OrientationEffectTest {
    private val url = "https://example.com/play/1/index.html#a=1&wovan_mobile_orientation=landscape"

    @Test
    fun anOrientationAfterAnotherFragmentParameterIsReadAndKept() {
        // "portrait" is asked for, but the URL already says landscape after "a=1", so it comes
        // back unchanged.
        assertEquals(url, ensureRuntimeOrientationFragment(url, "portrait"))
        val player = WorkPlayerState(WorkPlayRequest("1", "作品", orientation = "portrait"), 1, WorkPlayerPhase.Running, url = url)
        assertEquals("landscape", player.orientation)
    }

    @Test
    fun capabilitiesAfterTheOrientationAreRead() {
        assertEquals(setOf("gamepad"), runtimeCapabilitiesFromUrl("$url&wovan_runtime_capabilities=gamepad"))
    }
}
