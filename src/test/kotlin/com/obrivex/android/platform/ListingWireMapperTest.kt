/*
 * Checks that ListingWireMapper parses listing JSON on its own, built without a gateway. One test
 * feeds snake_case download flags and the other a media list, each through parseListing.
 */
package com.obrivex.android.platform

import com.obrivex.android.core.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Listings read from the wire directly, without a gateway. */
class ListingWireMapperTest {
    /**
     * Three pass-through lambdas and one that always returns an empty list, so nothing a gateway
     * would supply takes part.
     */
    private val mapper = ListingWireMapper({ it }, { it }, { it }, { emptyList() })

    @Test
    fun snakeCaseDownloadFlagsMakeAvailabilityKnown() {
        val listing = mapper.parseListing(JsonValue.parse(
            """{"id":"1","name":"a","app_type":"WEB","supported_devices":"mobile","downloadable":false,
            |"android_download_available":false,"mac_download_available":false,"binary_download_available":false}""".trimMargin()
        ))
        // Every flag is false, yet availability counts as known, because the mapper read the
        // snake_case keys instead of treating them as absent.
        assertTrue(listing.workAvailability().known)
    }

    @Test
    fun aDetailVideoIsTheVideoWhenNoOtherIsGiven() {
        val listing = mapper.parseListing(JsonValue.parse(
            """{"id":"1","name":"a","media":[{"url":"https://v.example/d.mp4","type":"DETAIL_VIDEO"}]}"""
        ))
        // With no other video in the payload, the DETAIL_VIDEO entry's URL becomes videoUrl.
        assertEquals("https://v.example/d.mp4", listing.videoUrl)
    }
}
