package com.obrivex.android.platform

/**
 * Passes parseListing so each pick slot uses the api's listing parser.
 */
internal suspend fun officialPicks(api: PlatformApi, response: GwResponse): List<OfficialPickSlot> =
    parseOfficialPicks(response, api::parseListing)
