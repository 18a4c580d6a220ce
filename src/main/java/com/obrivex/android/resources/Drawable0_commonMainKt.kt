/*
 * Registers this set's drawable images with the Compose resources library in three matching forms.
 * One collector function copies every drawable into a map the caller supplies, keyed by its plain
 * name. An extension property on Res.drawable exposes each drawable by the same name, and an init_
 * function per drawable builds its DrawableResource from an id and one file path. The map and the
 * getters both read members of CommonMainDrawable0, so a rename has to change the key, property,
 * member, id suffix and file base name together. Of the 196 paths, 174 end in .png, 16 in .webp, 4
 * in .xml and 2 in .jpg.
 */
@file:OptIn(InternalResourceApi::class)

package com.obrivex.android.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The internal-API marker on this function means every caller must opt in as well; the file-level
 * OptIn above covers only uses inside this file. The function fills a map the caller owns instead
 * of returning one, so several such collectors can write into one shared map in turn.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each put stores one of the 196 names against the matching CommonMainDrawable0 member. put
  // replaces any value already held under the same key and its return value is ignored, so an
  // earlier entry with one of these names is overwritten. A second call to the collector leaves
  // the map's size unchanged.
  map.put("activity_creator_highlight_publish", CommonMainDrawable0.activity_creator_highlight_publish)
  map.put("activity_creator_highlight_settlement", CommonMainDrawable0.activity_creator_highlight_settlement)
  map.put("activity_creator_highlight_valid_views", CommonMainDrawable0.activity_creator_highlight_valid_views)
  map.put("activity_creator_incentive_card", CommonMainDrawable0.activity_creator_incentive_card)
  map.put("activity_creator_income_sprint_hero", CommonMainDrawable0.activity_creator_income_sprint_hero)
  // Keys are bare names without the "drawable:" prefix that the init_ builders put into their ids,
  // so a lookup with "brand_mark" hits while "drawable:brand_mark" misses.
  map.put("brand_lockup", CommonMainDrawable0.brand_lockup)
  map.put("brand_mark", CommonMainDrawable0.brand_mark)
  map.put("brand_mark_inverse", CommonMainDrawable0.brand_mark_inverse)
  map.put("brand_splash_lockup", CommonMainDrawable0.brand_splash_lockup)
  map.put("brand_wordmark", CommonMainDrawable0.brand_wordmark)
  map.put("brand_wordmark_inverse", CommonMainDrawable0.brand_wordmark_inverse)
  // The category_outline_ keys and the category_planet_ keys after them share the same 36 suffixes
  // in the same order, 25 of which start with game_. Joining either prefix to a suffix such as
  // "game_rpg" therefore yields an existing key.
  map.put("category_outline_all", CommonMainDrawable0.category_outline_all)
  map.put("category_outline_business", CommonMainDrawable0.category_outline_business)
  map.put("category_outline_creative", CommonMainDrawable0.category_outline_creative)
  map.put("category_outline_dev", CommonMainDrawable0.category_outline_dev)
  map.put("category_outline_education", CommonMainDrawable0.category_outline_education)
  map.put("category_outline_game_action", CommonMainDrawable0.category_outline_game_action)
  map.put("category_outline_game_arcade", CommonMainDrawable0.category_outline_game_arcade)
  map.put("category_outline_game_board", CommonMainDrawable0.category_outline_game_board)
  map.put("category_outline_game_card", CommonMainDrawable0.category_outline_game_card)
  map.put("category_outline_game_casual", CommonMainDrawable0.category_outline_game_casual)
  map.put("category_outline_game_farm", CommonMainDrawable0.category_outline_game_farm)
  map.put("category_outline_game_fighting", CommonMainDrawable0.category_outline_game_fighting)
  map.put("category_outline_game_idle", CommonMainDrawable0.category_outline_game_idle)
  map.put("category_outline_game_io", CommonMainDrawable0.category_outline_game_io)
  map.put("category_outline_game_match3", CommonMainDrawable0.category_outline_game_match3)
  // category_outline_game_other and the category_outline_other entry further down are two separate
  // keys, so a caller mapping an unknown category must choose which one it means.
  map.put("category_outline_game_other", CommonMainDrawable0.category_outline_game_other)
  map.put("category_outline_game_party", CommonMainDrawable0.category_outline_game_party)
  map.put("category_outline_game_platformer", CommonMainDrawable0.category_outline_game_platformer)
  map.put("category_outline_game_puzzle", CommonMainDrawable0.category_outline_game_puzzle)
  map.put("category_outline_game_racing", CommonMainDrawable0.category_outline_game_racing)
  map.put("category_outline_game_rhythm", CommonMainDrawable0.category_outline_game_rhythm)
  map.put("category_outline_game_roguelike", CommonMainDrawable0.category_outline_game_roguelike)
  map.put("category_outline_game_rpg", CommonMainDrawable0.category_outline_game_rpg)
  map.put("category_outline_game_sandbox", CommonMainDrawable0.category_outline_game_sandbox)
  map.put("category_outline_game_shooter", CommonMainDrawable0.category_outline_game_shooter)
  map.put("category_outline_game_simulation", CommonMainDrawable0.category_outline_game_simulation)
  map.put("category_outline_game_sports", CommonMainDrawable0.category_outline_game_sports)
  map.put("category_outline_game_strategy", CommonMainDrawable0.category_outline_game_strategy)
  map.put("category_outline_game_text", CommonMainDrawable0.category_outline_game_text)
  map.put("category_outline_game_tower_defense", CommonMainDrawable0.category_outline_game_tower_defense)
  map.put("category_outline_health", CommonMainDrawable0.category_outline_health)
  map.put("category_outline_interact", CommonMainDrawable0.category_outline_interact)
  map.put("category_outline_life", CommonMainDrawable0.category_outline_life)
  map.put("category_outline_office", CommonMainDrawable0.category_outline_office)
  map.put("category_outline_other", CommonMainDrawable0.category_outline_other)
  map.put("category_outline_productivity", CommonMainDrawable0.category_outline_productivity)
  // Second run of the category pair, mirroring the outline run suffix for suffix; adding a
  // category means adding a key to both runs and two builders below.
  map.put("category_planet_all", CommonMainDrawable0.category_planet_all)
  map.put("category_planet_business", CommonMainDrawable0.category_planet_business)
  map.put("category_planet_creative", CommonMainDrawable0.category_planet_creative)
  map.put("category_planet_dev", CommonMainDrawable0.category_planet_dev)
  map.put("category_planet_education", CommonMainDrawable0.category_planet_education)
  map.put("category_planet_game_action", CommonMainDrawable0.category_planet_game_action)
  map.put("category_planet_game_arcade", CommonMainDrawable0.category_planet_game_arcade)
  map.put("category_planet_game_board", CommonMainDrawable0.category_planet_game_board)
  map.put("category_planet_game_card", CommonMainDrawable0.category_planet_game_card)
  map.put("category_planet_game_casual", CommonMainDrawable0.category_planet_game_casual)
  map.put("category_planet_game_farm", CommonMainDrawable0.category_planet_game_farm)
  map.put("category_planet_game_fighting", CommonMainDrawable0.category_planet_game_fighting)
  map.put("category_planet_game_idle", CommonMainDrawable0.category_planet_game_idle)
  map.put("category_planet_game_io", CommonMainDrawable0.category_planet_game_io)
  map.put("category_planet_game_match3", CommonMainDrawable0.category_planet_game_match3)
  map.put("category_planet_game_other", CommonMainDrawable0.category_planet_game_other)
  map.put("category_planet_game_party", CommonMainDrawable0.category_planet_game_party)
  map.put("category_planet_game_platformer", CommonMainDrawable0.category_planet_game_platformer)
  map.put("category_planet_game_puzzle", CommonMainDrawable0.category_planet_game_puzzle)
  map.put("category_planet_game_racing", CommonMainDrawable0.category_planet_game_racing)
  map.put("category_planet_game_rhythm", CommonMainDrawable0.category_planet_game_rhythm)
  map.put("category_planet_game_roguelike", CommonMainDrawable0.category_planet_game_roguelike)
  map.put("category_planet_game_rpg", CommonMainDrawable0.category_planet_game_rpg)
  map.put("category_planet_game_sandbox", CommonMainDrawable0.category_planet_game_sandbox)
  map.put("category_planet_game_shooter", CommonMainDrawable0.category_planet_game_shooter)
  map.put("category_planet_game_simulation", CommonMainDrawable0.category_planet_game_simulation)
  map.put("category_planet_game_sports", CommonMainDrawable0.category_planet_game_sports)
  map.put("category_planet_game_strategy", CommonMainDrawable0.category_planet_game_strategy)
  map.put("category_planet_game_text", CommonMainDrawable0.category_planet_game_text)
  map.put("category_planet_game_tower_defense", CommonMainDrawable0.category_planet_game_tower_defense)
  map.put("category_planet_health", CommonMainDrawable0.category_planet_health)
  map.put("category_planet_interact", CommonMainDrawable0.category_planet_interact)
  map.put("category_planet_life", CommonMainDrawable0.category_planet_life)
  map.put("category_planet_office", CommonMainDrawable0.category_planet_office)
  map.put("category_planet_other", CommonMainDrawable0.category_planet_other)
  map.put("category_planet_productivity", CommonMainDrawable0.category_planet_productivity)
  // The four cert_ entries cover identity and work, each in gold and silver, and their files are
  // .webp rather than .png.
  map.put("cert_identity_gold", CommonMainDrawable0.cert_identity_gold)
  map.put("cert_identity_silver", CommonMainDrawable0.cert_identity_silver)
  map.put("cert_work_gold", CommonMainDrawable0.cert_work_gold)
  map.put("cert_work_silver", CommonMainDrawable0.cert_work_silver)
  map.put("community_first_post", CommonMainDrawable0.community_first_post)
  map.put("community_orchard_header", CommonMainDrawable0.community_orchard_header)
  // competition_ entries mix three file types. arcade, the six criteria_ images and the two rule_
  // images are .webp; lettering, mint_title and pixel_cup are .xml; gold_cup, third_awards and
  // wordmark are .png.
  map.put("competition_arcade", CommonMainDrawable0.competition_arcade)
  map.put("competition_criteria_adventure", CommonMainDrawable0.competition_criteria_adventure)
  map.put("competition_criteria_checkpoint", CommonMainDrawable0.competition_criteria_checkpoint)
  map.put("competition_criteria_devices", CommonMainDrawable0.competition_criteria_devices)
  map.put("competition_criteria_onboarding", CommonMainDrawable0.competition_criteria_onboarding)
  map.put("competition_criteria_puzzle", CommonMainDrawable0.competition_criteria_puzzle)
  map.put("competition_criteria_racing", CommonMainDrawable0.competition_criteria_racing)
  map.put("competition_gold_cup", CommonMainDrawable0.competition_gold_cup)
  map.put("competition_lettering", CommonMainDrawable0.competition_lettering)
  map.put("competition_mint_title", CommonMainDrawable0.competition_mint_title)
  map.put("competition_pixel_cup", CommonMainDrawable0.competition_pixel_cup)
  map.put("competition_rule_judging", CommonMainDrawable0.competition_rule_judging)
  map.put("competition_rule_vote", CommonMainDrawable0.competition_rule_vote)
  map.put("competition_third_awards", CommonMainDrawable0.competition_third_awards)
  map.put("competition_wordmark", CommonMainDrawable0.competition_wordmark)
  // Variants such as _comic, _cutout, _flat and _v2 are separate keys backed by separate files,
  // not qualifiers on one shared resource.
  map.put("concept_community", CommonMainDrawable0.concept_community)
  map.put("concept_community_comic", CommonMainDrawable0.concept_community_comic)
  map.put("concept_community_cutout", CommonMainDrawable0.concept_community_cutout)
  map.put("concept_creator_space", CommonMainDrawable0.concept_creator_space)
  map.put("concept_creator_space_flat", CommonMainDrawable0.concept_creator_space_flat)
  map.put("concept_creator_space_v2", CommonMainDrawable0.concept_creator_space_v2)
  map.put("concept_profile_coast", CommonMainDrawable0.concept_profile_coast)
  map.put("concept_ranking", CommonMainDrawable0.concept_ranking)
  map.put("concept_ranking_comic", CommonMainDrawable0.concept_ranking_comic)
  map.put("concept_ranking_cutout", CommonMainDrawable0.concept_ranking_cutout)
  // This key starts with contest_, not competition_, so a scan for keys beginning with
  // "competition_" leaves it out.
  map.put("contest_vote_ticket", CommonMainDrawable0.contest_vote_ticket)
  // These four mixed-case keys are put among the c entries, while their properties and builders
  // are declared last in the file. Put order has no effect on lookups, and keys are
  // case-sensitive, so "creatorauth_gold" finds nothing.
  map.put("CreatorAuth_Gold", CommonMainDrawable0.CreatorAuth_Gold)
  map.put("CreatorAuth_Silver", CommonMainDrawable0.CreatorAuth_Silver)
  map.put("DevelopmentAuth_Gold", CommonMainDrawable0.DevelopmentAuth_Gold)
  map.put("DevelopmentAuth_Silver", CommonMainDrawable0.DevelopmentAuth_Silver)
  map.put("creator_billing_art", CommonMainDrawable0.creator_billing_art)
  map.put("creator_cloud_art", CommonMainDrawable0.creator_cloud_art)
  map.put("creator_cloudsave_art", CommonMainDrawable0.creator_cloudsave_art)
  map.put("creator_earnings_art", CommonMainDrawable0.creator_earnings_art)
  map.put("creator_environment_art", CommonMainDrawable0.creator_environment_art)
  map.put("creator_hero_space", CommonMainDrawable0.creator_hero_space)
  map.put("creator_portal_masthead", CommonMainDrawable0.creator_portal_masthead)
  map.put("creator_publish_art", CommonMainDrawable0.creator_publish_art)
  // creator_qq_group is one of the two .jpg-backed entries, the other being official_qq_group;
  // every other creator_ file is .png.
  map.put("creator_qq_group", CommonMainDrawable0.creator_qq_group)
  map.put("creator_tutorial_art", CommonMainDrawable0.creator_tutorial_art)
  map.put("creator_verified_art", CommonMainDrawable0.creator_verified_art)
  map.put("default_user_avatar", CommonMainDrawable0.default_user_avatar)
  map.put("discover_art_chatbot", CommonMainDrawable0.discover_art_chatbot)
  map.put("discover_art_code_check", CommonMainDrawable0.discover_art_code_check)
  map.put("discover_art_inspiration_board", CommonMainDrawable0.discover_art_inspiration_board)
  map.put("discover_art_learning", CommonMainDrawable0.discover_art_learning)
  map.put("discover_art_pixel_kitchen", CommonMainDrawable0.discover_art_pixel_kitchen)
  map.put("drawer_footer_logo", CommonMainDrawable0.drawer_footer_logo)
  map.put("feed_loading_orbit", CommonMainDrawable0.feed_loading_orbit)
  map.put("feed_loading_wordmark", CommonMainDrawable0.feed_loading_wordmark)
  map.put("feed_portal_mascot", CommonMainDrawable0.feed_portal_mascot)
  map.put("feed_portal_ring", CommonMainDrawable0.feed_portal_ring)
  map.put("feed_portal_source", CommonMainDrawable0.feed_portal_source)
  map.put("home_art_inspiration_v2", CommonMainDrawable0.home_art_inspiration_v2)
  map.put("login_adventure_artwork", CommonMainDrawable0.login_adventure_artwork)
  // more_community and more_ranking are base keys, each followed by several suffixed variants.
  // Every variant is its own entry, so removing one leaves the base key in place.
  map.put("more_activities", CommonMainDrawable0.more_activities)
  map.put("more_community", CommonMainDrawable0.more_community)
  map.put("more_community_gaming_friends", CommonMainDrawable0.more_community_gaming_friends)
  map.put("more_community_pixel", CommonMainDrawable0.more_community_pixel)
  map.put("more_community_pixel_morning", CommonMainDrawable0.more_community_pixel_morning)
  map.put("more_community_pixel_night", CommonMainDrawable0.more_community_pixel_night)
  map.put("more_community_pixel_tavern", CommonMainDrawable0.more_community_pixel_tavern)
  map.put("more_community_ticket_stub", CommonMainDrawable0.more_community_ticket_stub)
  map.put("more_messages", CommonMainDrawable0.more_messages)
  map.put("more_navigation", CommonMainDrawable0.more_navigation)
  map.put("more_ranking", CommonMainDrawable0.more_ranking)
  map.put("more_ranking_bright_play", CommonMainDrawable0.more_ranking_bright_play)
  map.put("more_ranking_pixel", CommonMainDrawable0.more_ranking_pixel)
  map.put("more_ranking_pixel_night", CommonMainDrawable0.more_ranking_pixel_night)
  map.put("more_ranking_pixel_quest", CommonMainDrawable0.more_ranking_pixel_quest)
  map.put("more_ranking_pixel_sunrise", CommonMainDrawable0.more_ranking_pixel_sunrise)
  map.put("more_taojin_pixel", CommonMainDrawable0.more_taojin_pixel)
  map.put("official_picks_promo", CommonMainDrawable0.official_picks_promo)
  map.put("official_qq_group", CommonMainDrawable0.official_qq_group)
  map.put("pk_dirt_motion", CommonMainDrawable0.pk_dirt_motion)
  map.put("pk_glass_motion", CommonMainDrawable0.pk_glass_motion)
  map.put("privacy_welcome_artwork", CommonMainDrawable0.privacy_welcome_artwork)
  // Numbered banner keys keep their leading zero. "profile_banner_0" + 6 gives an existing key,
  // while "profile_banner_" + 6 gives "profile_banner_6", which is absent.
  map.put("profile_banner_02", CommonMainDrawable0.profile_banner_02)
  map.put("profile_banner_06", CommonMainDrawable0.profile_banner_06)
  map.put("profile_banner_07", CommonMainDrawable0.profile_banner_07)
  map.put("profile_banner_anime_beach_a", CommonMainDrawable0.profile_banner_anime_beach_a)
  map.put("profile_banner_anime_beach_b", CommonMainDrawable0.profile_banner_anime_beach_b)
  map.put("profile_banner_anime_duo_crimson", CommonMainDrawable0.profile_banner_anime_duo_crimson)
  map.put("profile_banner_anime_duo_cyber", CommonMainDrawable0.profile_banner_anime_duo_cyber)
  map.put("profile_banner_default", CommonMainDrawable0.profile_banner_default)
  map.put("profile_banner_pixel_castle", CommonMainDrawable0.profile_banner_pixel_castle)
  map.put("profile_banner_pixel_coast", CommonMainDrawable0.profile_banner_pixel_coast)
  map.put("profile_banner_pixel_mecha", CommonMainDrawable0.profile_banner_pixel_mecha)
  map.put("profile_banner_pixel_sky", CommonMainDrawable0.profile_banner_pixel_sky)
  // The medals are listed bronze, gold, silver because the entries are alphabetical; the map
  // itself keeps no rank order.
  map.put("ranking_bronze_medal", CommonMainDrawable0.ranking_bronze_medal)
  map.put("ranking_gold_medal", CommonMainDrawable0.ranking_gold_medal)
  map.put("ranking_silver_medal", CommonMainDrawable0.ranking_silver_medal)
  map.put("reaction_gold_ingot", CommonMainDrawable0.reaction_gold_ingot)
  map.put("received_likes_card", CommonMainDrawable0.received_likes_card)
  // Among the splash_ entries, intro_background and loading_art point to .webp files, while
  // intro_mark, intro_plate and static_lockup are .png.
  map.put("splash_intro_background", CommonMainDrawable0.splash_intro_background)
  map.put("splash_intro_mark", CommonMainDrawable0.splash_intro_mark)
  map.put("splash_intro_plate", CommonMainDrawable0.splash_intro_plate)
  map.put("splash_loading_art", CommonMainDrawable0.splash_loading_art)
  map.put("splash_static_lockup", CommonMainDrawable0.splash_static_lockup)
  map.put("taojin_game_portal", CommonMainDrawable0.taojin_game_portal)
  map.put("taojin_gift_body", CommonMainDrawable0.taojin_gift_body)
  map.put("taojin_gift_lid", CommonMainDrawable0.taojin_gift_lid)
  map.put("taojin_title", CommonMainDrawable0.taojin_title)
  // third_contest_trophy is also backed by a .webp file, like the competition criteria images.
  map.put("third_contest_trophy", CommonMainDrawable0.third_contest_trophy)
  map.put("vip_badge", CommonMainDrawable0.vip_badge)
  map.put("work_detail_pk_preview", CommonMainDrawable0.work_detail_pk_preview)
  // Final put. The function returns Unit, so its only effect is the 196 entries now present in the
  // caller's map.
  map.put("wovoon_emoji_v1", CommonMainDrawable0.wovoon_emoji_v1)
}

/**
 * Extension property on Res.drawable that reads the same-named member of CommonMainDrawable0 on
 * each access. It stores nothing itself, so it returns the same object the collector put under
 * "activity_creator_highlight_publish".
 */
internal val Res.drawable.activity_creator_highlight_publish: DrawableResource
  get() = CommonMainDrawable0.activity_creator_highlight_publish

/**
 * Builds a DrawableResource from the id "drawable:activity_creator_highlight_publish" and one .png
 * path. It keeps no state, so every call creates a separate descriptor for the same file.
 */
internal fun init_activity_creator_highlight_publish(): DrawableResource {
  // The single ResourceItem has an empty qualifier set, so this drawable has exactly one file and
  // the library has no language, theme or density variant to pick between.
  val resource = DrawableResource(
      id = "drawable:activity_creator_highlight_publish",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/activity_creator_highlight_publish.png", -1, -1),
      ),
    )
  // Nothing in this function opens the file, so a path that does not match a packaged asset goes
  // unnoticed until the image is actually read.
  return resource
}

/**
 * The getter and the map entry for this name both read one CommonMainDrawable0 member, so only the
 * strings in the builder below can drift from the name.
 */
internal val Res.drawable.activity_creator_highlight_settlement: DrawableResource
  get() = CommonMainDrawable0.activity_creator_highlight_settlement

/**
 * A rename must change both strings the same way, for example
 * "drawable:activity_creator_highlight_settlement" and
 * ".../drawable/activity_creator_highlight_settlement.png", as well as the property, the map key
 * and the CommonMainDrawable0 member.
 */
internal fun init_activity_creator_highlight_settlement(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:activity_creator_highlight_settlement",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/activity_creator_highlight_settlement.png", -1, -1),
      ),
    )
  return resource
}

/**
 * Called in code as Res.drawable.activity_creator_highlight_valid_views; the identifier, the key
 * and the file base name are the same string.
 */
internal val Res.drawable.activity_creator_highlight_valid_views: DrawableResource
  get() = CommonMainDrawable0.activity_creator_highlight_valid_views

/**
 * items is a one-element set. ResourceItem compares by its fields, so a second item with the same
 * qualifiers, path and numbers would merge into the first instead of adding a variant.
 */
internal fun init_activity_creator_highlight_valid_views(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:activity_creator_highlight_valid_views",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/activity_creator_highlight_valid_views.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.activity_creator_incentive_card: DrawableResource
  get() = CommonMainDrawable0.activity_creator_incentive_card

/**
 * The path ends in .png and is used as a literal string, so converting the asset to another format
 * also means editing the extension here.
 */
internal fun init_activity_creator_incentive_card(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:activity_creator_incentive_card",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/activity_creator_incentive_card.png", -1, -1),
      ),
    )
  return resource
}

/**
 * Last of the five activity_creator_ properties. The five share a prefix but are unrelated entries
 * as far as this code is concerned.
 */
internal val Res.drawable.activity_creator_income_sprint_hero: DrawableResource
  get() = CommonMainDrawable0.activity_creator_income_sprint_hero

/**
 * Gives id "drawable:activity_creator_income_sprint_hero" and a path under
 * composeResources/.../drawable/ with the same base name plus .png.
 */
internal fun init_activity_creator_income_sprint_hero(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:activity_creator_income_sprint_hero",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/activity_creator_income_sprint_hero.png", -1, -1),
      ),
    )
  return resource
}

/**
 * brand_lockup and brand_splash_lockup are separate entries; the shared word lockup links them
 * only by name.
 */
internal val Res.drawable.brand_lockup: DrawableResource
  get() = CommonMainDrawable0.brand_lockup

/**
 * Builds "drawable:brand_lockup" with its .png file. The two -1 arguments are identical in every
 * ResourceItem in this file.
 */
internal fun init_brand_lockup(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_lockup",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_lockup.png", -1, -1),
      ),
    )
  return resource
}

/**
 * brand_mark has an _inverse sibling below. Both come from CommonMainDrawable0, and neither is
 * derived from the other at run time.
 */
internal val Res.drawable.brand_mark: DrawableResource
  get() = CommonMainDrawable0.brand_mark

/**
 * Descriptor for brand_mark.png with no qualifiers, so the same file is used in light and dark
 * themes unless a caller chooses brand_mark_inverse itself.
 */
internal fun init_brand_mark(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_mark",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_mark.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.brand_mark_inverse: DrawableResource
  get() = CommonMainDrawable0.brand_mark_inverse

/**
 * Inversion is chosen by name, not by a theme qualifier, so switching between
 * Res.drawable.brand_mark and this one is left to the caller.
 */
internal fun init_brand_mark_inverse(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_mark_inverse",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_mark_inverse.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.brand_splash_lockup: DrawableResource
  get() = CommonMainDrawable0.brand_splash_lockup

/**
 * Builds "drawable:brand_splash_lockup", pointing at brand_splash_lockup.png in the same drawable
 * directory as the other brand_ files.
 */
internal fun init_brand_splash_lockup(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_splash_lockup",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_splash_lockup.png", -1, -1),
      ),
    )
  return resource
}

/**
 * brand_wordmark pairs with brand_wordmark_inverse in the same way brand_mark pairs with
 * brand_mark_inverse.
 */
internal val Res.drawable.brand_wordmark: DrawableResource
  get() = CommonMainDrawable0.brand_wordmark

/**
 * Descriptor for brand_wordmark.png, with one item and no qualifiers.
 */
internal fun init_brand_wordmark(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_wordmark",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_wordmark.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.brand_wordmark_inverse: DrawableResource
  get() = CommonMainDrawable0.brand_wordmark_inverse

/**
 * Both the id and the path carry the _inverse suffix. Dropping it from the path alone would point
 * this id at the plain wordmark's file.
 */
internal fun init_brand_wordmark_inverse(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:brand_wordmark_inverse",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/brand_wordmark_inverse.png", -1, -1),
      ),
    )
  return resource
}

/**
 * First of the 36 category_outline_ properties, declared in the same suffix order as their map
 * entries, from all to productivity.
 */
internal val Res.drawable.category_outline_all: DrawableResource
  get() = CommonMainDrawable0.category_outline_all

/**
 * For the suffix all, the key, id and file are "category_outline_all",
 * "drawable:category_outline_all" and ".../drawable/category_outline_all.png".
 */
internal fun init_category_outline_all(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_all",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_all.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_business: DrawableResource
  get() = CommonMainDrawable0.category_outline_business

/**
 * Business outline. Every category_outline_ path in this file ends in .png.
 */
internal fun init_category_outline_business(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_business",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_business.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_creative: DrawableResource
  get() = CommonMainDrawable0.category_outline_creative

/**
 * Creative outline. Only the suffix after category_outline_ changes from one of these builders to
 * the next.
 */
internal fun init_category_outline_creative(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_creative",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_creative.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_dev: DrawableResource
  get() = CommonMainDrawable0.category_outline_dev

/**
 * dev is one of the five non-game suffixes (all, business, creative, dev, education) that come
 * before the game_ run.
 */
internal fun init_category_outline_dev(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_dev",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_dev.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_education: DrawableResource
  get() = CommonMainDrawable0.category_outline_education

/**
 * education is the last suffix before the 25 game_ suffixes, which run from game_action to
 * game_tower_defense.
 */
internal fun init_category_outline_education(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_education",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_education.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_action: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_action

/**
 * game_action opens the game_ run. Its id is "drawable:category_outline_game_action" and its file
 * is category_outline_game_action.png.
 */
internal fun init_category_outline_game_action(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_action",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_action.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_arcade: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_arcade

/**
 * Arcade outline. competition_arcade further down is an unrelated .webp entry that only shares the
 * word.
 */
internal fun init_category_outline_game_arcade(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_arcade",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_arcade.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_board: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_board

/**
 * Board outline: id "drawable:category_outline_game_board", file category_outline_game_board.png,
 * with no variants.
 */
internal fun init_category_outline_game_board(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_board",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_board.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_card: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_card

/**
 * A misspelled suffix in the id or path would still compile, since both are plain strings; the
 * compiler checks only the property and function names.
 */
internal fun init_category_outline_game_card(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_card",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_card.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_casual: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_casual

/**
 * Casual outline. Like its neighbours, the descriptor is built fresh on every call.
 */
internal fun init_category_outline_game_casual(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_casual",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_casual.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_farm: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_farm

/**
 * Farm outline. The empty setOf() gets its element type from the ResourceItem parameter, so it
 * needs no explicit type argument.
 */
internal fun init_category_outline_game_farm(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_farm",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_farm.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_fighting: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_fighting

/**
 * Fighting outline. The drawable segment of the path matches the "drawable:" prefix of the id.
 */
internal fun init_category_outline_game_fighting(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_fighting",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_fighting.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_idle: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_idle

/**
 * Idle outline. The key, property, id suffix and file base name are all
 * category_outline_game_idle.
 */
internal fun init_category_outline_game_idle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_idle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_idle.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_io: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_io

/**
 * io is the shortest game_ suffix, giving the file category_outline_game_io.png.
 */
internal fun init_category_outline_game_io(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_io",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_io.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_match3: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_match3

/**
 * A digit after the first character is legal in a Kotlin identifier, so match3 works unchanged as
 * property name, key and file name.
 */
internal fun init_category_outline_game_match3(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_match3",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_match3.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_other: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_other

/**
 * Not the same entry as category_outline_other: this id is "drawable:category_outline_game_other",
 * the other is "drawable:category_outline_other".
 */
internal fun init_category_outline_game_other(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_other",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_other.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_party: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_party

/**
 * Party outline, with id and path built from the same base name.
 */
internal fun init_category_outline_game_party(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_party",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_party.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_platformer: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_platformer

/**
 * Platformer outline, pointing at category_outline_game_platformer.png.
 */
internal fun init_category_outline_game_platformer(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_platformer",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_platformer.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_puzzle: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_puzzle

/**
 * Separate from competition_criteria_puzzle, which is a .webp file; this outline is a .png.
 */
internal fun init_category_outline_game_puzzle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_puzzle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_puzzle.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_racing: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_racing

/**
 * Separate from competition_criteria_racing in the same way: a different key, id and file type.
 */
internal fun init_category_outline_game_racing(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_racing",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_racing.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_rhythm: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_rhythm

/**
 * Rhythm outline. The id suffix after "drawable:" equals the map key exactly.
 */
internal fun init_category_outline_game_rhythm(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_rhythm",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_rhythm.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_roguelike: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_roguelike

/**
 * Roguelike outline, built from the base name category_outline_game_roguelike.
 */
internal fun init_category_outline_game_roguelike(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_roguelike",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_roguelike.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_rpg: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_rpg

/**
 * rpg outline. Letter case matters in both strings, so "RPG" would name a different file.
 */
internal fun init_category_outline_game_rpg(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_rpg",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_rpg.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_sandbox: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_sandbox

/**
 * Sandbox outline, one .png item with no qualifiers.
 */
internal fun init_category_outline_game_sandbox(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_sandbox",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_sandbox.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_shooter: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_shooter

/**
 * Shooter outline: id "drawable:category_outline_game_shooter".
 */
internal fun init_category_outline_game_shooter(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_shooter",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_shooter.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_simulation: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_simulation

/**
 * Simulation outline, whose path ends in category_outline_game_simulation.png.
 */
internal fun init_category_outline_game_simulation(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_simulation",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_simulation.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_sports: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_sports

/**
 * Sports outline, the next suffix in alphabetical order after simulation.
 */
internal fun init_category_outline_game_sports(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_sports",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_sports.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_strategy: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_strategy

/**
 * Strategy outline, between sports and text in the suffix order.
 */
internal fun init_category_outline_game_strategy(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_strategy",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_strategy.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_text: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_text

/**
 * Text outline, the last single-word game_ suffix.
 */
internal fun init_category_outline_game_text(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_text",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_text.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_game_tower_defense: DrawableResource
  get() = CommonMainDrawable0.category_outline_game_tower_defense

/**
 * tower_defense contains an underscore of its own, so splitting
 * "category_outline_game_tower_defense" on underscores gives five parts instead of four. Code that
 * recovers the suffix should strip the known prefix rather than split.
 */
internal fun init_category_outline_game_tower_defense(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_game_tower_defense",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_game_tower_defense.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_health: DrawableResource
  get() = CommonMainDrawable0.category_outline_health

/**
 * health is the first of the six non-game suffixes after the game_ run: health, interact, life,
 * office, other, productivity.
 */
internal fun init_category_outline_health(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_health",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_health.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_interact: DrawableResource
  get() = CommonMainDrawable0.category_outline_interact

/**
 * Interact outline, built from category_outline_interact.
 */
internal fun init_category_outline_interact(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_interact",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_interact.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_life: DrawableResource
  get() = CommonMainDrawable0.category_outline_life

/**
 * Life outline, pointing at category_outline_life.png.
 */
internal fun init_category_outline_life(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_life",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_life.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_office: DrawableResource
  get() = CommonMainDrawable0.category_outline_office

/**
 * Office outline, with the same one-item shape as every other builder here.
 */
internal fun init_category_outline_office(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_office",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_office.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_other: DrawableResource
  get() = CommonMainDrawable0.category_outline_other

/**
 * The top-level other outline, distinct from category_outline_game_other above.
 */
internal fun init_category_outline_other(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_other",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_other.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_outline_productivity: DrawableResource
  get() = CommonMainDrawable0.category_outline_productivity

/**
 * productivity closes the outline run; the next builder starts the matching planet run.
 */
internal fun init_category_outline_productivity(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_outline_productivity",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_outline_productivity.png", -1, -1),
      ),
    )
  return resource
}

/**
 * First of the 36 category_planet_ properties. Each one has an outline counterpart above with the
 * same suffix.
 */
internal val Res.drawable.category_planet_all: DrawableResource
  get() = CommonMainDrawable0.category_planet_all

/**
 * For the suffix all: id "drawable:category_planet_all" and file category_planet_all.png, next to
 * category_outline_all.png in the same directory.
 */
internal fun init_category_planet_all(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_all",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_all.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_business: DrawableResource
  get() = CommonMainDrawable0.category_planet_business

/**
 * Planet counterpart of the business outline; the two differ only by outline versus planet in id
 * and path.
 */
internal fun init_category_planet_business(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_business",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_business.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_creative: DrawableResource
  get() = CommonMainDrawable0.category_planet_creative

/**
 * Planet creative. Both creative files sit side by side in the drawable directory.
 */
internal fun init_category_planet_creative(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_creative",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_creative.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_dev: DrawableResource
  get() = CommonMainDrawable0.category_planet_dev

/**
 * Planet dev, paired with category_outline_dev.
 */
internal fun init_category_planet_dev(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_dev",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_dev.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_education: DrawableResource
  get() = CommonMainDrawable0.category_planet_education

/**
 * Planet education, the last non-game suffix before the game_ run.
 */
internal fun init_category_planet_education(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_education",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_education.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_action: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_action

/**
 * Planet game_action, the start of the planet game_ run in the same order as the outline run.
 */
internal fun init_category_planet_game_action(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_action",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_action.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_arcade: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_arcade

/**
 * Planet arcade: id "drawable:category_planet_game_arcade".
 */
internal fun init_category_planet_game_arcade(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_arcade",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_arcade.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_board: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_board

/**
 * Planet board, paired with category_outline_game_board.
 */
internal fun init_category_planet_game_board(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_board",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_board.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_card: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_card

/**
 * Planet card, with file category_planet_game_card.png.
 */
internal fun init_category_planet_game_card(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_card",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_card.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_casual: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_casual

/**
 * Planet casual, built like its outline counterpart.
 */
internal fun init_category_planet_game_casual(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_casual",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_casual.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_farm: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_farm

/**
 * Planet farm. Only the second word of the name separates it from the outline farm.
 */
internal fun init_category_planet_game_farm(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_farm",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_farm.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_fighting: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_fighting

/**
 * Planet fighting, pointing at category_planet_game_fighting.png.
 */
internal fun init_category_planet_game_fighting(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_fighting",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_fighting.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_idle: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_idle

/**
 * Planet idle: id suffix and file base name category_planet_game_idle.
 */
internal fun init_category_planet_game_idle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_idle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_idle.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_io: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_io

/**
 * Planet io, the shortest planet game_ name.
 */
internal fun init_category_planet_game_io(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_io",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_io.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_match3: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_match3

/**
 * Planet match3; the digit passes unchanged into the id and the path.
 */
internal fun init_category_planet_game_match3(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_match3",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_match3.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_other: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_other

/**
 * Planet game_other, distinct from the top-level category_planet_other near the end of this run.
 */
internal fun init_category_planet_game_other(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_other",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_other.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_party: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_party

/**
 * Planet party, paired with category_outline_game_party.
 */
internal fun init_category_planet_game_party(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_party",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_party.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_platformer: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_platformer

/**
 * Planet platformer, with a .png path like every category_ entry.
 */
internal fun init_category_planet_game_platformer(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_platformer",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_platformer.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_puzzle: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_puzzle

/**
 * Planet puzzle. It is unrelated to competition_criteria_puzzle despite the shared word.
 */
internal fun init_category_planet_game_puzzle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_puzzle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_puzzle.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_racing: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_racing

/**
 * Planet racing, distinct from competition_criteria_racing.
 */
internal fun init_category_planet_game_racing(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_racing",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_racing.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_rhythm: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_rhythm

/**
 * Planet rhythm: id "drawable:category_planet_game_rhythm".
 */
internal fun init_category_planet_game_rhythm(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_rhythm",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_rhythm.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_roguelike: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_roguelike

/**
 * Planet roguelike, paired with its outline version.
 */
internal fun init_category_planet_game_roguelike(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_roguelike",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_roguelike.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_rpg: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_rpg

/**
 * Planet rpg, whose lowercase id and path must match the file's name exactly.
 */
internal fun init_category_planet_game_rpg(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_rpg",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_rpg.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_sandbox: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_sandbox

/**
 * Planet sandbox, one item and an empty qualifier set.
 */
internal fun init_category_planet_game_sandbox(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_sandbox",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_sandbox.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_shooter: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_shooter

/**
 * Planet shooter, with file category_planet_game_shooter.png.
 */
internal fun init_category_planet_game_shooter(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_shooter",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_shooter.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_simulation: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_simulation

/**
 * Planet simulation, built from the same base name in both strings.
 */
internal fun init_category_planet_game_simulation(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_simulation",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_simulation.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_sports: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_sports

/**
 * Planet sports, paired with category_outline_game_sports.
 */
internal fun init_category_planet_game_sports(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_sports",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_sports.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_strategy: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_strategy

/**
 * Planet strategy, in the same alphabetical position as in the outline run.
 */
internal fun init_category_planet_game_strategy(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_strategy",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_strategy.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_text: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_text

/**
 * Planet text, the last single-word planet game_ suffix.
 */
internal fun init_category_planet_game_text(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_text",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_text.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_game_tower_defense: DrawableResource
  get() = CommonMainDrawable0.category_planet_game_tower_defense

/**
 * Planet tower_defense, whose suffix again holds its own underscore.
 */
internal fun init_category_planet_game_tower_defense(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_game_tower_defense",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_game_tower_defense.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_health: DrawableResource
  get() = CommonMainDrawable0.category_planet_health

/**
 * Planet health, the first of the six trailing non-game suffixes.
 */
internal fun init_category_planet_health(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_health",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_health.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_interact: DrawableResource
  get() = CommonMainDrawable0.category_planet_interact

/**
 * Planet interact: id "drawable:category_planet_interact".
 */
internal fun init_category_planet_interact(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_interact",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_interact.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_life: DrawableResource
  get() = CommonMainDrawable0.category_planet_life

/**
 * Planet life, paired with category_outline_life.
 */
internal fun init_category_planet_life(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_life",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_life.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_office: DrawableResource
  get() = CommonMainDrawable0.category_planet_office

/**
 * Planet office, with file category_planet_office.png.
 */
internal fun init_category_planet_office(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_office",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_office.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_other: DrawableResource
  get() = CommonMainDrawable0.category_planet_other

/**
 * Planet other, separate from category_planet_game_other.
 */
internal fun init_category_planet_other(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_other",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_other.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.category_planet_productivity: DrawableResource
  get() = CommonMainDrawable0.category_planet_productivity

/**
 * productivity closes the planet run, so each set holds 36 builders.
 */
internal fun init_category_planet_productivity(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:category_planet_productivity",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/category_planet_productivity.png", -1, -1),
      ),
    )
  return resource
}

/**
 * cert_identity_gold starts the four cert_ properties; their gold and silver versions are separate
 * entries.
 */
internal val Res.drawable.cert_identity_gold: DrawableResource
  get() = CommonMainDrawable0.cert_identity_gold

/**
 * First .webp path in this file. The library reads the format from the file itself, and the
 * extension only has to match the packaged name.
 */
internal fun init_cert_identity_gold(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:cert_identity_gold",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/cert_identity_gold.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.cert_identity_silver: DrawableResource
  get() = CommonMainDrawable0.cert_identity_silver

/**
 * Silver identity certificate, also backed by a .webp file.
 */
internal fun init_cert_identity_silver(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:cert_identity_silver",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/cert_identity_silver.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.cert_work_gold: DrawableResource
  get() = CommonMainDrawable0.cert_work_gold

/**
 * Work certificate in gold, id "drawable:cert_work_gold", pointing at cert_work_gold.webp.
 */
internal fun init_cert_work_gold(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:cert_work_gold",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/cert_work_gold.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.cert_work_silver: DrawableResource
  get() = CommonMainDrawable0.cert_work_silver

/**
 * Work certificate in silver, completing the two-by-two set of cert_ files.
 */
internal fun init_cert_work_silver(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:cert_work_silver",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/cert_work_silver.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.community_first_post: DrawableResource
  get() = CommonMainDrawable0.community_first_post

/**
 * community_first_post uses a .png file, with id "drawable:community_first_post".
 */
internal fun init_community_first_post(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:community_first_post",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/community_first_post.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.community_orchard_header: DrawableResource
  get() = CommonMainDrawable0.community_orchard_header

/**
 * Header image for community_orchard_header, built with the same single-item shape.
 */
internal fun init_community_orchard_header(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:community_orchard_header",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/community_orchard_header.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_arcade: DrawableResource
  get() = CommonMainDrawable0.competition_arcade

/**
 * competition_arcade points at a .webp file, unlike category_outline_game_arcade.png.
 */
internal fun init_competition_arcade(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_arcade",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_arcade.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_adventure: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_adventure

/**
 * The six competition_criteria_ builders all use .webp; adventure is the first of them
 * alphabetically.
 */
internal fun init_competition_criteria_adventure(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_adventure",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_adventure.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_checkpoint: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_checkpoint

/**
 * Checkpoint criterion, with path competition_criteria_checkpoint.webp.
 */
internal fun init_competition_criteria_checkpoint(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_checkpoint",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_checkpoint.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_devices: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_devices

/**
 * Devices criterion, with id "drawable:competition_criteria_devices".
 */
internal fun init_competition_criteria_devices(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_devices",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_devices.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_onboarding: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_onboarding

/**
 * Onboarding criterion, another .webp entry.
 */
internal fun init_competition_criteria_onboarding(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_onboarding",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_onboarding.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_puzzle: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_puzzle

/**
 * Puzzle criterion, in .webp; the category puzzle images above are .png.
 */
internal fun init_competition_criteria_puzzle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_puzzle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_puzzle.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_criteria_racing: DrawableResource
  get() = CommonMainDrawable0.competition_criteria_racing

/**
 * Racing criterion, the last of the six criteria_ .webp files.
 */
internal fun init_competition_criteria_racing(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_criteria_racing",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_criteria_racing.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_gold_cup: DrawableResource
  get() = CommonMainDrawable0.competition_gold_cup

/**
 * competition_gold_cup is a .png, although most competition_ files are .webp or .xml.
 */
internal fun init_competition_gold_cup(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_gold_cup",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_gold_cup.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_lettering: DrawableResource
  get() = CommonMainDrawable0.competition_lettering

internal fun init_competition_lettering(): DrawableResource {
  // An .xml path. painterResource in the Compose resources library loads .xml files as vector
  // drawables instead of decoding them as bitmaps, so this file must contain vector XML.
  val resource = DrawableResource(
      id = "drawable:competition_lettering",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_lettering.xml", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_mint_title: DrawableResource
  get() = CommonMainDrawable0.competition_mint_title

/**
 * competition_mint_title is also an .xml file and goes through the same vector path when painted.
 */
internal fun init_competition_mint_title(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_mint_title",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_mint_title.xml", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_pixel_cup: DrawableResource
  get() = CommonMainDrawable0.competition_pixel_cup

/**
 * competition_pixel_cup is the third competition_ .xml entry; the word pixel in its name has no
 * effect on how it is loaded.
 */
internal fun init_competition_pixel_cup(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_pixel_cup",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_pixel_cup.xml", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_rule_judging: DrawableResource
  get() = CommonMainDrawable0.competition_rule_judging

/**
 * Judging rule image, a .webp file.
 */
internal fun init_competition_rule_judging(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_rule_judging",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_rule_judging.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_rule_vote: DrawableResource
  get() = CommonMainDrawable0.competition_rule_vote

/**
 * Vote rule image, also .webp, paired with rule_judging.
 */
internal fun init_competition_rule_vote(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_rule_vote",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_rule_vote.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_third_awards: DrawableResource
  get() = CommonMainDrawable0.competition_third_awards

/**
 * competition_third_awards is a .png, unlike third_contest_trophy near the end, which is .webp.
 */
internal fun init_competition_third_awards(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_third_awards",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_third_awards.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.competition_wordmark: DrawableResource
  get() = CommonMainDrawable0.competition_wordmark

/**
 * competition_wordmark is a .png, separate from the .xml lettering and mint_title entries.
 */
internal fun init_competition_wordmark(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:competition_wordmark",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/competition_wordmark.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_community: DrawableResource
  get() = CommonMainDrawable0.concept_community

/**
 * concept_community is the base of three concept_community entries, followed by _comic and
 * _cutout.
 */
internal fun init_concept_community(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_community",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_community.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_community_comic: DrawableResource
  get() = CommonMainDrawable0.concept_community_comic

/**
 * The _comic variant has its own id "drawable:concept_community_comic" and file; no qualifier
 * links it to the base.
 */
internal fun init_concept_community_comic(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_community_comic",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_community_comic.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_community_cutout: DrawableResource
  get() = CommonMainDrawable0.concept_community_cutout

/**
 * The _cutout variant is likewise its own .png file.
 */
internal fun init_concept_community_cutout(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_community_cutout",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_community_cutout.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_creator_space: DrawableResource
  get() = CommonMainDrawable0.concept_creator_space

/**
 * concept_creator_space is the base of three entries, followed by _flat and _v2.
 */
internal fun init_concept_creator_space(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_creator_space",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_creator_space.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_creator_space_flat: DrawableResource
  get() = CommonMainDrawable0.concept_creator_space_flat

/**
 * The _flat variant, with id "drawable:concept_creator_space_flat".
 */
internal fun init_concept_creator_space_flat(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_creator_space_flat",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_creator_space_flat.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_creator_space_v2: DrawableResource
  get() = CommonMainDrawable0.concept_creator_space_v2

/**
 * _v2 is part of the name string only; nothing here selects between concept_creator_space and this
 * one.
 */
internal fun init_concept_creator_space_v2(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_creator_space_v2",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_creator_space_v2.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_profile_coast: DrawableResource
  get() = CommonMainDrawable0.concept_profile_coast

/**
 * concept_profile_coast has no variants and points at concept_profile_coast.png.
 */
internal fun init_concept_profile_coast(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_profile_coast",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_profile_coast.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_ranking: DrawableResource
  get() = CommonMainDrawable0.concept_ranking

/**
 * concept_ranking is the base of three entries, mirroring the concept_community set with _comic
 * and _cutout.
 */
internal fun init_concept_ranking(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_ranking",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_ranking.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_ranking_comic: DrawableResource
  get() = CommonMainDrawable0.concept_ranking_comic

/**
 * Comic ranking variant, a separate .png file.
 */
internal fun init_concept_ranking_comic(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_ranking_comic",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_ranking_comic.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.concept_ranking_cutout: DrawableResource
  get() = CommonMainDrawable0.concept_ranking_cutout

/**
 * Cutout ranking variant, the last concept_ builder.
 */
internal fun init_concept_ranking_cutout(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:concept_ranking_cutout",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/concept_ranking_cutout.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.contest_vote_ticket: DrawableResource
  get() = CommonMainDrawable0.contest_vote_ticket

/**
 * contest_vote_ticket points at an .xml file, so painterResource treats it as a vector like the
 * competition .xml entries.
 */
internal fun init_contest_vote_ticket(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:contest_vote_ticket",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/contest_vote_ticket.xml", -1, -1),
      ),
    )
  return resource
}

/**
 * creator_billing_art starts the eleven creator_ properties declared here.
 */
internal val Res.drawable.creator_billing_art: DrawableResource
  get() = CommonMainDrawable0.creator_billing_art

/**
 * Builds "drawable:creator_billing_art" with its .png file.
 */
internal fun init_creator_billing_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_billing_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_billing_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_cloud_art: DrawableResource
  get() = CommonMainDrawable0.creator_cloud_art

/**
 * creator_cloud_art and creator_cloudsave_art below are different files despite the similar names.
 */
internal fun init_creator_cloud_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_cloud_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_cloud_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_cloudsave_art: DrawableResource
  get() = CommonMainDrawable0.creator_cloudsave_art

/**
 * creator_cloudsave_art, with path ending creator_cloudsave_art.png.
 */
internal fun init_creator_cloudsave_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_cloudsave_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_cloudsave_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_earnings_art: DrawableResource
  get() = CommonMainDrawable0.creator_earnings_art

/**
 * creator_earnings_art, with the same single-item, no-qualifier shape.
 */
internal fun init_creator_earnings_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_earnings_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_earnings_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_environment_art: DrawableResource
  get() = CommonMainDrawable0.creator_environment_art

/**
 * creator_environment_art, with id "drawable:creator_environment_art".
 */
internal fun init_creator_environment_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_environment_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_environment_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_hero_space: DrawableResource
  get() = CommonMainDrawable0.creator_hero_space

/**
 * creator_hero_space is a separate entry from concept_creator_space and points at its own .png.
 */
internal fun init_creator_hero_space(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_hero_space",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_hero_space.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_portal_masthead: DrawableResource
  get() = CommonMainDrawable0.creator_portal_masthead

/**
 * creator_portal_masthead, a .png under the same drawable directory.
 */
internal fun init_creator_portal_masthead(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_portal_masthead",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_portal_masthead.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_publish_art: DrawableResource
  get() = CommonMainDrawable0.creator_publish_art

/**
 * creator_publish_art, unrelated here to activity_creator_highlight_publish.
 */
internal fun init_creator_publish_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_publish_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_publish_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_qq_group: DrawableResource
  get() = CommonMainDrawable0.creator_qq_group

/**
 * One of the two .jpg paths in this file. The extension must match the packaged file, which is a
 * JPEG rather than a PNG.
 */
internal fun init_creator_qq_group(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_qq_group",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_qq_group.jpg", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_tutorial_art: DrawableResource
  get() = CommonMainDrawable0.creator_tutorial_art

/**
 * creator_tutorial_art, with id "drawable:creator_tutorial_art".
 */
internal fun init_creator_tutorial_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_tutorial_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_tutorial_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.creator_verified_art: DrawableResource
  get() = CommonMainDrawable0.creator_verified_art

/**
 * creator_verified_art, the last creator_ .png in declaration order.
 */
internal fun init_creator_verified_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:creator_verified_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/creator_verified_art.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.default_user_avatar: DrawableResource
  get() = CommonMainDrawable0.default_user_avatar

/**
 * default_user_avatar is an ordinary entry; nothing in this file substitutes it when another image
 * cannot be found.
 */
internal fun init_default_user_avatar(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:default_user_avatar",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/default_user_avatar.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.discover_art_chatbot: DrawableResource
  get() = CommonMainDrawable0.discover_art_chatbot

/**
 * discover_art_chatbot is the first of five discover_art_ .png entries.
 */
internal fun init_discover_art_chatbot(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:discover_art_chatbot",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/discover_art_chatbot.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.discover_art_code_check: DrawableResource
  get() = CommonMainDrawable0.discover_art_code_check

/**
 * discover_art_code_check, with a file name that repeats the name exactly.
 */
internal fun init_discover_art_code_check(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:discover_art_code_check",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/discover_art_code_check.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.discover_art_inspiration_board: DrawableResource
  get() = CommonMainDrawable0.discover_art_inspiration_board

/**
 * discover_art_inspiration_board, separate from home_art_inspiration_v2 further down.
 */
internal fun init_discover_art_inspiration_board(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:discover_art_inspiration_board",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/discover_art_inspiration_board.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.discover_art_learning: DrawableResource
  get() = CommonMainDrawable0.discover_art_learning

/**
 * discover_art_learning, with id "drawable:discover_art_learning".
 */
internal fun init_discover_art_learning(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:discover_art_learning",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/discover_art_learning.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.discover_art_pixel_kitchen: DrawableResource
  get() = CommonMainDrawable0.discover_art_pixel_kitchen

/**
 * discover_art_pixel_kitchen, the last discover_art_ entry.
 */
internal fun init_discover_art_pixel_kitchen(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:discover_art_pixel_kitchen",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/discover_art_pixel_kitchen.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.drawer_footer_logo: DrawableResource
  get() = CommonMainDrawable0.drawer_footer_logo

/**
 * drawer_footer_logo points at its own .png and is not linked to the brand_ files.
 */
internal fun init_drawer_footer_logo(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:drawer_footer_logo",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/drawer_footer_logo.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.feed_loading_orbit: DrawableResource
  get() = CommonMainDrawable0.feed_loading_orbit

/**
 * feed_loading_orbit, one of two feed_loading_ images.
 */
internal fun init_feed_loading_orbit(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:feed_loading_orbit",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/feed_loading_orbit.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.feed_loading_wordmark: DrawableResource
  get() = CommonMainDrawable0.feed_loading_wordmark

/**
 * feed_loading_wordmark, distinct from brand_wordmark and competition_wordmark.
 */
internal fun init_feed_loading_wordmark(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:feed_loading_wordmark",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/feed_loading_wordmark.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.feed_portal_mascot: DrawableResource
  get() = CommonMainDrawable0.feed_portal_mascot

/**
 * feed_portal_mascot starts three feed_portal_ entries.
 */
internal fun init_feed_portal_mascot(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:feed_portal_mascot",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/feed_portal_mascot.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.feed_portal_ring: DrawableResource
  get() = CommonMainDrawable0.feed_portal_ring

/**
 * feed_portal_ring, with id "drawable:feed_portal_ring".
 */
internal fun init_feed_portal_ring(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:feed_portal_ring",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/feed_portal_ring.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.feed_portal_source: DrawableResource
  get() = CommonMainDrawable0.feed_portal_source

/**
 * feed_portal_source completes the feed_portal_ trio; each of the three is a separate .png.
 */
internal fun init_feed_portal_source(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:feed_portal_source",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/feed_portal_source.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.home_art_inspiration_v2: DrawableResource
  get() = CommonMainDrawable0.home_art_inspiration_v2

/**
 * home_art_inspiration_v2: the _v2 is part of the key and file name, and no unsuffixed version
 * exists among these entries.
 */
internal fun init_home_art_inspiration_v2(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:home_art_inspiration_v2",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/home_art_inspiration_v2.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.login_adventure_artwork: DrawableResource
  get() = CommonMainDrawable0.login_adventure_artwork

/**
 * login_adventure_artwork, a single .png with no qualifiers.
 */
internal fun init_login_adventure_artwork(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:login_adventure_artwork",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/login_adventure_artwork.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_activities: DrawableResource
  get() = CommonMainDrawable0.more_activities

/**
 * more_activities is the first of the more_ entries.
 */
internal fun init_more_activities(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_activities",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_activities.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community: DrawableResource
  get() = CommonMainDrawable0.more_community

/**
 * more_community is the base key that the more_community_ variants below extend.
 */
internal fun init_more_community(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_gaming_friends: DrawableResource
  get() = CommonMainDrawable0.more_community_gaming_friends

/**
 * more_community_gaming_friends, a separate .png variant.
 */
internal fun init_more_community_gaming_friends(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_gaming_friends",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_gaming_friends.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_pixel: DrawableResource
  get() = CommonMainDrawable0.more_community_pixel

/**
 * more_community_pixel, itself the stem of the morning, night and tavern variants that follow.
 */
internal fun init_more_community_pixel(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_pixel",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_pixel.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_pixel_morning: DrawableResource
  get() = CommonMainDrawable0.more_community_pixel_morning

/**
 * Morning variant: id "drawable:more_community_pixel_morning".
 */
internal fun init_more_community_pixel_morning(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_pixel_morning",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_pixel_morning.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_pixel_night: DrawableResource
  get() = CommonMainDrawable0.more_community_pixel_night

/**
 * Night variant, one of two _pixel_night names, the other being under more_ranking.
 */
internal fun init_more_community_pixel_night(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_pixel_night",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_pixel_night.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_pixel_tavern: DrawableResource
  get() = CommonMainDrawable0.more_community_pixel_tavern

/**
 * Tavern variant, the last of the pixel community images.
 */
internal fun init_more_community_pixel_tavern(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_pixel_tavern",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_pixel_tavern.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_community_ticket_stub: DrawableResource
  get() = CommonMainDrawable0.more_community_ticket_stub

/**
 * more_community_ticket_stub, unrelated to contest_vote_ticket, which is an .xml vector.
 */
internal fun init_more_community_ticket_stub(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_community_ticket_stub",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_community_ticket_stub.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_messages: DrawableResource
  get() = CommonMainDrawable0.more_messages

/**
 * more_messages, a .png with the usual single item.
 */
internal fun init_more_messages(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_messages",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_messages.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_navigation: DrawableResource
  get() = CommonMainDrawable0.more_navigation

/**
 * more_navigation, with id "drawable:more_navigation".
 */
internal fun init_more_navigation(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_navigation",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_navigation.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking: DrawableResource
  get() = CommonMainDrawable0.more_ranking

/**
 * more_ranking is the base key for the more_ranking_ variants below.
 */
internal fun init_more_ranking(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking_bright_play: DrawableResource
  get() = CommonMainDrawable0.more_ranking_bright_play

/**
 * more_ranking_bright_play, a separate .png variant.
 */
internal fun init_more_ranking_bright_play(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking_bright_play",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking_bright_play.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking_pixel: DrawableResource
  get() = CommonMainDrawable0.more_ranking_pixel

/**
 * more_ranking_pixel, the stem of the night, quest and sunrise variants.
 */
internal fun init_more_ranking_pixel(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking_pixel",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking_pixel.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking_pixel_night: DrawableResource
  get() = CommonMainDrawable0.more_ranking_pixel_night

/**
 * Night variant of the ranking pixel image, distinct from more_community_pixel_night.
 */
internal fun init_more_ranking_pixel_night(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking_pixel_night",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking_pixel_night.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking_pixel_quest: DrawableResource
  get() = CommonMainDrawable0.more_ranking_pixel_quest

/**
 * Quest variant, with path ending more_ranking_pixel_quest.png.
 */
internal fun init_more_ranking_pixel_quest(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking_pixel_quest",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking_pixel_quest.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_ranking_pixel_sunrise: DrawableResource
  get() = CommonMainDrawable0.more_ranking_pixel_sunrise

/**
 * Sunrise variant, the last more_ranking_ entry.
 */
internal fun init_more_ranking_pixel_sunrise(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_ranking_pixel_sunrise",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_ranking_pixel_sunrise.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.more_taojin_pixel: DrawableResource
  get() = CommonMainDrawable0.more_taojin_pixel

/**
 * more_taojin_pixel is grouped with the more_ entries by name, but shares no state with the
 * taojin_ entries.
 */
internal fun init_more_taojin_pixel(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:more_taojin_pixel",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/more_taojin_pixel.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.official_picks_promo: DrawableResource
  get() = CommonMainDrawable0.official_picks_promo

/**
 * official_picks_promo, a .png with id "drawable:official_picks_promo".
 */
internal fun init_official_picks_promo(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:official_picks_promo",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/official_picks_promo.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.official_qq_group: DrawableResource
  get() = CommonMainDrawable0.official_qq_group

/**
 * The second .jpg path; like creator_qq_group, its extension must match the packaged JPEG.
 */
internal fun init_official_qq_group(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:official_qq_group",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/official_qq_group.jpg", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.pk_dirt_motion: DrawableResource
  get() = CommonMainDrawable0.pk_dirt_motion

/**
 * pk_dirt_motion points at a .png; nothing in this descriptor marks it as animated.
 */
internal fun init_pk_dirt_motion(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:pk_dirt_motion",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/pk_dirt_motion.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.pk_glass_motion: DrawableResource
  get() = CommonMainDrawable0.pk_glass_motion

/**
 * pk_glass_motion, paired by name with pk_dirt_motion.
 */
internal fun init_pk_glass_motion(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:pk_glass_motion",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/pk_glass_motion.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.privacy_welcome_artwork: DrawableResource
  get() = CommonMainDrawable0.privacy_welcome_artwork

/**
 * privacy_welcome_artwork, a single-file .png entry.
 */
internal fun init_privacy_welcome_artwork(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:privacy_welcome_artwork",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/privacy_welcome_artwork.png", -1, -1),
      ),
    )
  return resource
}

/**
 * First of three numbered banners: only 02, 06 and 07 exist, so a loop over 1..7 finds keys for
 * three values.
 */
internal val Res.drawable.profile_banner_02: DrawableResource
  get() = CommonMainDrawable0.profile_banner_02

/**
 * Builds "drawable:profile_banner_02"; the leading zero is part of both the id and the file name.
 */
internal fun init_profile_banner_02(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_02",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_02.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_06: DrawableResource
  get() = CommonMainDrawable0.profile_banner_06

/**
 * profile_banner_06, with path ending profile_banner_06.png.
 */
internal fun init_profile_banner_06(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_06",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_06.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_07: DrawableResource
  get() = CommonMainDrawable0.profile_banner_07

/**
 * profile_banner_07, the last numbered banner.
 */
internal fun init_profile_banner_07(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_07",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_07.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_anime_beach_a: DrawableResource
  get() = CommonMainDrawable0.profile_banner_anime_beach_a

/**
 * The anime_beach_ pair ends in _a and _b; they are two separate files, not one resource with
 * variants.
 */
internal fun init_profile_banner_anime_beach_a(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_anime_beach_a",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_anime_beach_a.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_anime_beach_b: DrawableResource
  get() = CommonMainDrawable0.profile_banner_anime_beach_b

/**
 * The _b beach banner, with id "drawable:profile_banner_anime_beach_b".
 */
internal fun init_profile_banner_anime_beach_b(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_anime_beach_b",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_anime_beach_b.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_anime_duo_crimson: DrawableResource
  get() = CommonMainDrawable0.profile_banner_anime_duo_crimson

/**
 * The duo_crimson banner, one of two anime_duo_ files.
 */
internal fun init_profile_banner_anime_duo_crimson(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_anime_duo_crimson",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_anime_duo_crimson.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_anime_duo_cyber: DrawableResource
  get() = CommonMainDrawable0.profile_banner_anime_duo_cyber

/**
 * The duo_cyber banner, paired by name with duo_crimson.
 */
internal fun init_profile_banner_anime_duo_cyber(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_anime_duo_cyber",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_anime_duo_cyber.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_default: DrawableResource
  get() = CommonMainDrawable0.profile_banner_default

/**
 * profile_banner_default is an ordinary entry; this file assigns it no special role when another
 * banner is missing.
 */
internal fun init_profile_banner_default(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_default",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_default.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_pixel_castle: DrawableResource
  get() = CommonMainDrawable0.profile_banner_pixel_castle

/**
 * pixel_castle starts the four profile_banner_pixel_ entries.
 */
internal fun init_profile_banner_pixel_castle(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_pixel_castle",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_pixel_castle.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_pixel_coast: DrawableResource
  get() = CommonMainDrawable0.profile_banner_pixel_coast

/**
 * pixel_coast banner, separate from concept_profile_coast.
 */
internal fun init_profile_banner_pixel_coast(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_pixel_coast",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_pixel_coast.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_pixel_mecha: DrawableResource
  get() = CommonMainDrawable0.profile_banner_pixel_mecha

/**
 * pixel_mecha banner, with path ending profile_banner_pixel_mecha.png.
 */
internal fun init_profile_banner_pixel_mecha(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_pixel_mecha",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_pixel_mecha.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.profile_banner_pixel_sky: DrawableResource
  get() = CommonMainDrawable0.profile_banner_pixel_sky

/**
 * pixel_sky banner, the last profile_banner_ builder.
 */
internal fun init_profile_banner_pixel_sky(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:profile_banner_pixel_sky",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/profile_banner_pixel_sky.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.ranking_bronze_medal: DrawableResource
  get() = CommonMainDrawable0.ranking_bronze_medal

/**
 * Bronze medal, declared first because the names are sorted alphabetically, not by rank.
 */
internal fun init_ranking_bronze_medal(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:ranking_bronze_medal",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/ranking_bronze_medal.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.ranking_gold_medal: DrawableResource
  get() = CommonMainDrawable0.ranking_gold_medal

/**
 * Gold medal, with id "drawable:ranking_gold_medal".
 */
internal fun init_ranking_gold_medal(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:ranking_gold_medal",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/ranking_gold_medal.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.ranking_silver_medal: DrawableResource
  get() = CommonMainDrawable0.ranking_silver_medal

/**
 * Silver medal, completing the three medal images.
 */
internal fun init_ranking_silver_medal(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:ranking_silver_medal",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/ranking_silver_medal.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.reaction_gold_ingot: DrawableResource
  get() = CommonMainDrawable0.reaction_gold_ingot

/**
 * reaction_gold_ingot, a single .png with no qualifiers.
 */
internal fun init_reaction_gold_ingot(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:reaction_gold_ingot",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/reaction_gold_ingot.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.received_likes_card: DrawableResource
  get() = CommonMainDrawable0.received_likes_card

/**
 * received_likes_card, with id "drawable:received_likes_card".
 */
internal fun init_received_likes_card(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:received_likes_card",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/received_likes_card.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.splash_intro_background: DrawableResource
  get() = CommonMainDrawable0.splash_intro_background

/**
 * splash_intro_background is a .webp, while splash_intro_mark and splash_intro_plate are .png.
 */
internal fun init_splash_intro_background(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:splash_intro_background",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/splash_intro_background.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.splash_intro_mark: DrawableResource
  get() = CommonMainDrawable0.splash_intro_mark

/**
 * splash_intro_mark, a .png in the same splash_intro_ group.
 */
internal fun init_splash_intro_mark(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:splash_intro_mark",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/splash_intro_mark.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.splash_intro_plate: DrawableResource
  get() = CommonMainDrawable0.splash_intro_plate

/**
 * splash_intro_plate, the third splash_intro_ image.
 */
internal fun init_splash_intro_plate(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:splash_intro_plate",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/splash_intro_plate.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.splash_loading_art: DrawableResource
  get() = CommonMainDrawable0.splash_loading_art

/**
 * splash_loading_art is the other .webp among the splash_ entries.
 */
internal fun init_splash_loading_art(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:splash_loading_art",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/splash_loading_art.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.splash_static_lockup: DrawableResource
  get() = CommonMainDrawable0.splash_static_lockup

/**
 * splash_static_lockup is separate from brand_splash_lockup despite the shared words.
 */
internal fun init_splash_static_lockup(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:splash_static_lockup",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/splash_static_lockup.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.taojin_game_portal: DrawableResource
  get() = CommonMainDrawable0.taojin_game_portal

/**
 * taojin_game_portal starts the four taojin_ entries.
 */
internal fun init_taojin_game_portal(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:taojin_game_portal",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/taojin_game_portal.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.taojin_gift_body: DrawableResource
  get() = CommonMainDrawable0.taojin_gift_body

/**
 * taojin_gift_body and taojin_gift_lid below are two separate files; this code does not combine
 * them.
 */
internal fun init_taojin_gift_body(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:taojin_gift_body",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/taojin_gift_body.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.taojin_gift_lid: DrawableResource
  get() = CommonMainDrawable0.taojin_gift_lid

/**
 * taojin_gift_lid, with id "drawable:taojin_gift_lid".
 */
internal fun init_taojin_gift_lid(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:taojin_gift_lid",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/taojin_gift_lid.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.taojin_title: DrawableResource
  get() = CommonMainDrawable0.taojin_title

/**
 * taojin_title, the last taojin_ .png.
 */
internal fun init_taojin_title(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:taojin_title",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/taojin_title.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.third_contest_trophy: DrawableResource
  get() = CommonMainDrawable0.third_contest_trophy

/**
 * third_contest_trophy is backed by a .webp file, unlike competition_third_awards.png.
 */
internal fun init_third_contest_trophy(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:third_contest_trophy",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/third_contest_trophy.webp", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.vip_badge: DrawableResource
  get() = CommonMainDrawable0.vip_badge

/**
 * vip_badge, a single-file .png with id "drawable:vip_badge".
 */
internal fun init_vip_badge(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:vip_badge",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/vip_badge.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.work_detail_pk_preview: DrawableResource
  get() = CommonMainDrawable0.work_detail_pk_preview

/**
 * work_detail_pk_preview shares the pk word with the pk_ motion images, but it is an independent
 * entry.
 */
internal fun init_work_detail_pk_preview(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:work_detail_pk_preview",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/work_detail_pk_preview.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.wovoon_emoji_v1: DrawableResource
  get() = CommonMainDrawable0.wovoon_emoji_v1

/**
 * wovoon_emoji_v1: the _v1 is part of the name, and no other version is declared.
 */
internal fun init_wovoon_emoji_v1(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:wovoon_emoji_v1",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/wovoon_emoji_v1.png", -1, -1),
      ),
    )
  return resource
}

/**
 * The mixed-case properties are declared last, although their map entries sit among the c keys;
 * the identifier keeps its capitals, so Res.drawable.creatorAuth_Gold would not compile.
 */
internal val Res.drawable.CreatorAuth_Gold: DrawableResource
  get() = CommonMainDrawable0.CreatorAuth_Gold

/**
 * The file name keeps its capitals, so the packaged file has to be named CreatorAuth_Gold.png with
 * the same case for the path to resolve where names are case-sensitive.
 */
internal fun init_CreatorAuth_Gold(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:CreatorAuth_Gold",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/CreatorAuth_Gold.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.CreatorAuth_Silver: DrawableResource
  get() = CommonMainDrawable0.CreatorAuth_Silver

/**
 * Silver creator badge, with id "drawable:CreatorAuth_Silver".
 */
internal fun init_CreatorAuth_Silver(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:CreatorAuth_Silver",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/CreatorAuth_Silver.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.DevelopmentAuth_Gold: DrawableResource
  get() = CommonMainDrawable0.DevelopmentAuth_Gold

/**
 * DevelopmentAuth_Gold follows the same mixed-case rule for its id and file name.
 */
internal fun init_DevelopmentAuth_Gold(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:DevelopmentAuth_Gold",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/DevelopmentAuth_Gold.png", -1, -1),
      ),
    )
  return resource
}

internal val Res.drawable.DevelopmentAuth_Silver: DrawableResource
  get() = CommonMainDrawable0.DevelopmentAuth_Silver

/**
 * Last builder in the file; together with the other 195 it matches the 196 keys the collector puts
 * into the map.
 */
internal fun init_DevelopmentAuth_Silver(): DrawableResource {
  val resource = DrawableResource(
      id = "drawable:DevelopmentAuth_Silver",
      items = setOf(
        ResourceItem(setOf(), "composeResources/com.obrivex.android.resources/drawable/DevelopmentAuth_Silver.png", -1, -1),
      ),
    )
  return resource
}
