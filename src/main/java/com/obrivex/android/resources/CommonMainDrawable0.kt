/*
 * Holds a fixed set of DrawableResource values as read-only properties of one singleton object.
 * Each property is built on its first read by calling the init_ function whose name is the
 * property name with that prefix, and the result is then cached. Callers reach a value only by
 * property name. The first use of the object creates the instance and one Lazy holder per
 * property, but no init_ function runs until its own property is read. No property reads another,
 * so reads may happen in any order and on any thread, and reading one leaves the rest unbuilt.
 */
package com.obrivex.android.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * As a Kotlin object this has one instance, held for as long as its class stays loaded, so every
 * cached value is shared by all callers and never rebuilt. The members are marked public, but an
 * internal enclosing object limits their reach to this module. Making the object itself public
 * would expose all 196 properties at once.
 */
internal object CommonMainDrawable0 {
  /**
   * Kotlin's lazy uses synchronized mode by default. The first read, on whatever thread, runs the
   * init_ function once, and threads reading at the same moment wait for that result. Every later
   * read returns the same stored reference. If the init_ function throws, the exception reaches
   * the reader and nothing is stored, so the next read calls it again. Every property below
   * repeats this exact shape.
   */
  public val activity_creator_highlight_publish: DrawableResource by lazy {
      init_activity_creator_highlight_publish()
    }

  /**
   * The declared type is the non-nullable DrawableResource, so a read never returns null, and the
   * matching init_ function must return a DrawableResource. A failure can only surface as an
   * exception thrown from the first successful-looking read.
   */
  public val activity_creator_highlight_settlement: DrawableResource by lazy {
      init_activity_creator_highlight_settlement()
    }

  public val activity_creator_highlight_valid_views: DrawableResource by lazy {
      init_activity_creator_highlight_valid_views()
    }

  public val activity_creator_incentive_card: DrawableResource by lazy {
      init_activity_creator_incentive_card()
    }

  public val activity_creator_income_sprint_hero: DrawableResource by lazy {
      init_activity_creator_income_sprint_hero()
    }

  public val brand_lockup: DrawableResource by lazy {
      init_brand_lockup()
    }

  /**
   * Trace: the first read of brand_mark calls init_brand_mark() and stores what it returns. A
   * second read returns that stored reference without calling init_brand_mark() again.
   * brand_mark_inverse has its own holder, so it is still unbuilt after both reads.
   */
  public val brand_mark: DrawableResource by lazy {
      init_brand_mark()
    }

  public val brand_mark_inverse: DrawableResource by lazy {
      init_brand_mark_inverse()
    }

  public val brand_splash_lockup: DrawableResource by lazy {
      init_brand_splash_lockup()
    }

  public val brand_wordmark: DrawableResource by lazy {
      init_brand_wordmark()
    }

  public val brand_wordmark_inverse: DrawableResource by lazy {
      init_brand_wordmark_inverse()
    }

  /**
   * This run of 36 category_outline_ properties uses the same 36 suffixes, in the same order, as
   * the category_planet_ run below, from _all through _productivity. Keeping the two runs matched
   * means any suffix that exists in one style also exists in the other. A suffix added or removed
   * here needs the same change there.
   */
  public val category_outline_all: DrawableResource by lazy {
      init_category_outline_all()
    }

  public val category_outline_business: DrawableResource by lazy {
      init_category_outline_business()
    }

  public val category_outline_creative: DrawableResource by lazy {
      init_category_outline_creative()
    }

  public val category_outline_dev: DrawableResource by lazy {
      init_category_outline_dev()
    }

  public val category_outline_education: DrawableResource by lazy {
      init_category_outline_education()
    }

  public val category_outline_game_action: DrawableResource by lazy {
      init_category_outline_game_action()
    }

  public val category_outline_game_arcade: DrawableResource by lazy {
      init_category_outline_game_arcade()
    }

  public val category_outline_game_board: DrawableResource by lazy {
      init_category_outline_game_board()
    }

  public val category_outline_game_card: DrawableResource by lazy {
      init_category_outline_game_card()
    }

  public val category_outline_game_casual: DrawableResource by lazy {
      init_category_outline_game_casual()
    }

  public val category_outline_game_farm: DrawableResource by lazy {
      init_category_outline_game_farm()
    }

  public val category_outline_game_fighting: DrawableResource by lazy {
      init_category_outline_game_fighting()
    }

  public val category_outline_game_idle: DrawableResource by lazy {
      init_category_outline_game_idle()
    }

  public val category_outline_game_io: DrawableResource by lazy {
      init_category_outline_game_io()
    }

  public val category_outline_game_match3: DrawableResource by lazy {
      init_category_outline_game_match3()
    }

  /**
   * category_outline_game_other and category_outline_other are two distinct properties with
   * separate init_ functions. Neither falls back to the other, and the planet run keeps the same
   * pair.
   */
  public val category_outline_game_other: DrawableResource by lazy {
      init_category_outline_game_other()
    }

  public val category_outline_game_party: DrawableResource by lazy {
      init_category_outline_game_party()
    }

  public val category_outline_game_platformer: DrawableResource by lazy {
      init_category_outline_game_platformer()
    }

  public val category_outline_game_puzzle: DrawableResource by lazy {
      init_category_outline_game_puzzle()
    }

  public val category_outline_game_racing: DrawableResource by lazy {
      init_category_outline_game_racing()
    }

  public val category_outline_game_rhythm: DrawableResource by lazy {
      init_category_outline_game_rhythm()
    }

  public val category_outline_game_roguelike: DrawableResource by lazy {
      init_category_outline_game_roguelike()
    }

  public val category_outline_game_rpg: DrawableResource by lazy {
      init_category_outline_game_rpg()
    }

  public val category_outline_game_sandbox: DrawableResource by lazy {
      init_category_outline_game_sandbox()
    }

  public val category_outline_game_shooter: DrawableResource by lazy {
      init_category_outline_game_shooter()
    }

  public val category_outline_game_simulation: DrawableResource by lazy {
      init_category_outline_game_simulation()
    }

  public val category_outline_game_sports: DrawableResource by lazy {
      init_category_outline_game_sports()
    }

  public val category_outline_game_strategy: DrawableResource by lazy {
      init_category_outline_game_strategy()
    }

  public val category_outline_game_text: DrawableResource by lazy {
      init_category_outline_game_text()
    }

  public val category_outline_game_tower_defense: DrawableResource by lazy {
      init_category_outline_game_tower_defense()
    }

  public val category_outline_health: DrawableResource by lazy {
      init_category_outline_health()
    }

  public val category_outline_interact: DrawableResource by lazy {
      init_category_outline_interact()
    }

  public val category_outline_life: DrawableResource by lazy {
      init_category_outline_life()
    }

  public val category_outline_office: DrawableResource by lazy {
      init_category_outline_office()
    }

  public val category_outline_other: DrawableResource by lazy {
      init_category_outline_other()
    }

  public val category_outline_productivity: DrawableResource by lazy {
      init_category_outline_productivity()
    }

  /**
   * This run mirrors the outline run suffix for suffix. Each of these 36 still has its own Lazy
   * holder and init_ call, so the outline and planet values for one suffix are built and cached
   * independently. Reading one never builds the other.
   */
  public val category_planet_all: DrawableResource by lazy {
      init_category_planet_all()
    }

  public val category_planet_business: DrawableResource by lazy {
      init_category_planet_business()
    }

  public val category_planet_creative: DrawableResource by lazy {
      init_category_planet_creative()
    }

  public val category_planet_dev: DrawableResource by lazy {
      init_category_planet_dev()
    }

  public val category_planet_education: DrawableResource by lazy {
      init_category_planet_education()
    }

  public val category_planet_game_action: DrawableResource by lazy {
      init_category_planet_game_action()
    }

  public val category_planet_game_arcade: DrawableResource by lazy {
      init_category_planet_game_arcade()
    }

  public val category_planet_game_board: DrawableResource by lazy {
      init_category_planet_game_board()
    }

  public val category_planet_game_card: DrawableResource by lazy {
      init_category_planet_game_card()
    }

  public val category_planet_game_casual: DrawableResource by lazy {
      init_category_planet_game_casual()
    }

  public val category_planet_game_farm: DrawableResource by lazy {
      init_category_planet_game_farm()
    }

  public val category_planet_game_fighting: DrawableResource by lazy {
      init_category_planet_game_fighting()
    }

  public val category_planet_game_idle: DrawableResource by lazy {
      init_category_planet_game_idle()
    }

  public val category_planet_game_io: DrawableResource by lazy {
      init_category_planet_game_io()
    }

  public val category_planet_game_match3: DrawableResource by lazy {
      init_category_planet_game_match3()
    }

  public val category_planet_game_other: DrawableResource by lazy {
      init_category_planet_game_other()
    }

  public val category_planet_game_party: DrawableResource by lazy {
      init_category_planet_game_party()
    }

  public val category_planet_game_platformer: DrawableResource by lazy {
      init_category_planet_game_platformer()
    }

  public val category_planet_game_puzzle: DrawableResource by lazy {
      init_category_planet_game_puzzle()
    }

  public val category_planet_game_racing: DrawableResource by lazy {
      init_category_planet_game_racing()
    }

  public val category_planet_game_rhythm: DrawableResource by lazy {
      init_category_planet_game_rhythm()
    }

  public val category_planet_game_roguelike: DrawableResource by lazy {
      init_category_planet_game_roguelike()
    }

  public val category_planet_game_rpg: DrawableResource by lazy {
      init_category_planet_game_rpg()
    }

  public val category_planet_game_sandbox: DrawableResource by lazy {
      init_category_planet_game_sandbox()
    }

  public val category_planet_game_shooter: DrawableResource by lazy {
      init_category_planet_game_shooter()
    }

  public val category_planet_game_simulation: DrawableResource by lazy {
      init_category_planet_game_simulation()
    }

  public val category_planet_game_sports: DrawableResource by lazy {
      init_category_planet_game_sports()
    }

  public val category_planet_game_strategy: DrawableResource by lazy {
      init_category_planet_game_strategy()
    }

  public val category_planet_game_text: DrawableResource by lazy {
      init_category_planet_game_text()
    }

  public val category_planet_game_tower_defense: DrawableResource by lazy {
      init_category_planet_game_tower_defense()
    }

  public val category_planet_health: DrawableResource by lazy {
      init_category_planet_health()
    }

  public val category_planet_interact: DrawableResource by lazy {
      init_category_planet_interact()
    }

  public val category_planet_life: DrawableResource by lazy {
      init_category_planet_life()
    }

  public val category_planet_office: DrawableResource by lazy {
      init_category_planet_office()
    }

  public val category_planet_other: DrawableResource by lazy {
      init_category_planet_other()
    }

  public val category_planet_productivity: DrawableResource by lazy {
      init_category_planet_productivity()
    }

  /**
   * The cert_ properties come as _gold and _silver pairs, and so do the CreatorAuth_ and
   * DevelopmentAuth_ properties further down. Each tier is a separate member, and the object
   * offers no lookup by string. Choosing a tier at run time therefore means branching between two
   * property names in the calling code.
   */
  public val cert_identity_gold: DrawableResource by lazy {
      init_cert_identity_gold()
    }

  public val cert_identity_silver: DrawableResource by lazy {
      init_cert_identity_silver()
    }

  public val cert_work_gold: DrawableResource by lazy {
      init_cert_work_gold()
    }

  public val cert_work_silver: DrawableResource by lazy {
      init_cert_work_silver()
    }

  public val community_first_post: DrawableResource by lazy {
      init_community_first_post()
    }

  public val community_orchard_header: DrawableResource by lazy {
      init_community_orchard_header()
    }

  public val competition_arcade: DrawableResource by lazy {
      init_competition_arcade()
    }

  public val competition_criteria_adventure: DrawableResource by lazy {
      init_competition_criteria_adventure()
    }

  public val competition_criteria_checkpoint: DrawableResource by lazy {
      init_competition_criteria_checkpoint()
    }

  public val competition_criteria_devices: DrawableResource by lazy {
      init_competition_criteria_devices()
    }

  public val competition_criteria_onboarding: DrawableResource by lazy {
      init_competition_criteria_onboarding()
    }

  public val competition_criteria_puzzle: DrawableResource by lazy {
      init_competition_criteria_puzzle()
    }

  public val competition_criteria_racing: DrawableResource by lazy {
      init_competition_criteria_racing()
    }

  public val competition_gold_cup: DrawableResource by lazy {
      init_competition_gold_cup()
    }

  public val competition_lettering: DrawableResource by lazy {
      init_competition_lettering()
    }

  public val competition_mint_title: DrawableResource by lazy {
      init_competition_mint_title()
    }

  public val competition_pixel_cup: DrawableResource by lazy {
      init_competition_pixel_cup()
    }

  public val competition_rule_judging: DrawableResource by lazy {
      init_competition_rule_judging()
    }

  public val competition_rule_vote: DrawableResource by lazy {
      init_competition_rule_vote()
    }

  public val competition_third_awards: DrawableResource by lazy {
      init_competition_third_awards()
    }

  public val competition_wordmark: DrawableResource by lazy {
      init_competition_wordmark()
    }

  /**
   * concept_community, concept_community_comic and concept_community_cutout are three unrelated
   * lazy values. The variants are not derived from the base property, and reading the base does
   * not build them.
   */
  public val concept_community: DrawableResource by lazy {
      init_concept_community()
    }

  public val concept_community_comic: DrawableResource by lazy {
      init_concept_community_comic()
    }

  public val concept_community_cutout: DrawableResource by lazy {
      init_concept_community_cutout()
    }

  public val concept_creator_space: DrawableResource by lazy {
      init_concept_creator_space()
    }

  public val concept_creator_space_flat: DrawableResource by lazy {
      init_concept_creator_space_flat()
    }

  public val concept_creator_space_v2: DrawableResource by lazy {
      init_concept_creator_space_v2()
    }

  public val concept_profile_coast: DrawableResource by lazy {
      init_concept_profile_coast()
    }

  public val concept_ranking: DrawableResource by lazy {
      init_concept_ranking()
    }

  public val concept_ranking_comic: DrawableResource by lazy {
      init_concept_ranking_comic()
    }

  public val concept_ranking_cutout: DrawableResource by lazy {
      init_concept_ranking_cutout()
    }

  public val contest_vote_ticket: DrawableResource by lazy {
      init_contest_vote_ticket()
    }

  /**
   * These four names start with capital letters, unlike the rest. Kotlin names are case-sensitive,
   * so callers must match this spelling exactly. Where a property sits in the list has no effect,
   * since each one is reached only by its own name.
   */
  public val CreatorAuth_Gold: DrawableResource by lazy {
      init_CreatorAuth_Gold()
    }

  public val CreatorAuth_Silver: DrawableResource by lazy {
      init_CreatorAuth_Silver()
    }

  public val DevelopmentAuth_Gold: DrawableResource by lazy {
      init_DevelopmentAuth_Gold()
    }

  public val DevelopmentAuth_Silver: DrawableResource by lazy {
      init_DevelopmentAuth_Silver()
    }

  public val creator_billing_art: DrawableResource by lazy {
      init_creator_billing_art()
    }

  public val creator_cloud_art: DrawableResource by lazy {
      init_creator_cloud_art()
    }

  public val creator_cloudsave_art: DrawableResource by lazy {
      init_creator_cloudsave_art()
    }

  public val creator_earnings_art: DrawableResource by lazy {
      init_creator_earnings_art()
    }

  public val creator_environment_art: DrawableResource by lazy {
      init_creator_environment_art()
    }

  public val creator_hero_space: DrawableResource by lazy {
      init_creator_hero_space()
    }

  public val creator_portal_masthead: DrawableResource by lazy {
      init_creator_portal_masthead()
    }

  public val creator_publish_art: DrawableResource by lazy {
      init_creator_publish_art()
    }

  public val creator_qq_group: DrawableResource by lazy {
      init_creator_qq_group()
    }

  public val creator_tutorial_art: DrawableResource by lazy {
      init_creator_tutorial_art()
    }

  public val creator_verified_art: DrawableResource by lazy {
      init_creator_verified_art()
    }

  /**
   * Like every other member, this value is independent of the rest. Its init_ function runs on the
   * first read of this property alone, not when the object or any neighbouring property is first
   * used.
   */
  public val default_user_avatar: DrawableResource by lazy {
      init_default_user_avatar()
    }

  public val discover_art_chatbot: DrawableResource by lazy {
      init_discover_art_chatbot()
    }

  public val discover_art_code_check: DrawableResource by lazy {
      init_discover_art_code_check()
    }

  public val discover_art_inspiration_board: DrawableResource by lazy {
      init_discover_art_inspiration_board()
    }

  public val discover_art_learning: DrawableResource by lazy {
      init_discover_art_learning()
    }

  public val discover_art_pixel_kitchen: DrawableResource by lazy {
      init_discover_art_pixel_kitchen()
    }

  public val drawer_footer_logo: DrawableResource by lazy {
      init_drawer_footer_logo()
    }

  public val feed_loading_orbit: DrawableResource by lazy {
      init_feed_loading_orbit()
    }

  public val feed_loading_wordmark: DrawableResource by lazy {
      init_feed_loading_wordmark()
    }

  public val feed_portal_mascot: DrawableResource by lazy {
      init_feed_portal_mascot()
    }

  public val feed_portal_ring: DrawableResource by lazy {
      init_feed_portal_ring()
    }

  public val feed_portal_source: DrawableResource by lazy {
      init_feed_portal_source()
    }

  public val home_art_inspiration_v2: DrawableResource by lazy {
      init_home_art_inspiration_v2()
    }

  public val login_adventure_artwork: DrawableResource by lazy {
      init_login_adventure_artwork()
    }

  public val more_activities: DrawableResource by lazy {
      init_more_activities()
    }

  public val more_community: DrawableResource by lazy {
      init_more_community()
    }

  public val more_community_gaming_friends: DrawableResource by lazy {
      init_more_community_gaming_friends()
    }

  /**
   * The pixel variants under more_community_ and more_ranking_ are each their own member, not
   * parameters of a shared lookup. Each added variant means one more Lazy holder, created when the
   * object is first used, plus one more init_ function.
   */
  public val more_community_pixel: DrawableResource by lazy {
      init_more_community_pixel()
    }

  public val more_community_pixel_morning: DrawableResource by lazy {
      init_more_community_pixel_morning()
    }

  public val more_community_pixel_night: DrawableResource by lazy {
      init_more_community_pixel_night()
    }

  public val more_community_pixel_tavern: DrawableResource by lazy {
      init_more_community_pixel_tavern()
    }

  public val more_community_ticket_stub: DrawableResource by lazy {
      init_more_community_ticket_stub()
    }

  public val more_messages: DrawableResource by lazy {
      init_more_messages()
    }

  public val more_navigation: DrawableResource by lazy {
      init_more_navigation()
    }

  public val more_ranking: DrawableResource by lazy {
      init_more_ranking()
    }

  public val more_ranking_bright_play: DrawableResource by lazy {
      init_more_ranking_bright_play()
    }

  public val more_ranking_pixel: DrawableResource by lazy {
      init_more_ranking_pixel()
    }

  public val more_ranking_pixel_night: DrawableResource by lazy {
      init_more_ranking_pixel_night()
    }

  public val more_ranking_pixel_quest: DrawableResource by lazy {
      init_more_ranking_pixel_quest()
    }

  public val more_ranking_pixel_sunrise: DrawableResource by lazy {
      init_more_ranking_pixel_sunrise()
    }

  public val more_taojin_pixel: DrawableResource by lazy {
      init_more_taojin_pixel()
    }

  public val official_picks_promo: DrawableResource by lazy {
      init_official_picks_promo()
    }

  public val official_qq_group: DrawableResource by lazy {
      init_official_qq_group()
    }

  public val pk_dirt_motion: DrawableResource by lazy {
      init_pk_dirt_motion()
    }

  public val pk_glass_motion: DrawableResource by lazy {
      init_pk_glass_motion()
    }

  public val privacy_welcome_artwork: DrawableResource by lazy {
      init_privacy_welcome_artwork()
    }

  /**
   * In this numbered run only 02, 06 and 07 exist. A name such as profile_banner_01 fails to
   * compile, because a Kotlin object has no fallback for an undeclared member.
   * profile_banner_default is a separate property, and the numbered and named banners do not fall
   * back to it.
   */
  public val profile_banner_02: DrawableResource by lazy {
      init_profile_banner_02()
    }

  public val profile_banner_06: DrawableResource by lazy {
      init_profile_banner_06()
    }

  public val profile_banner_07: DrawableResource by lazy {
      init_profile_banner_07()
    }

  public val profile_banner_anime_beach_a: DrawableResource by lazy {
      init_profile_banner_anime_beach_a()
    }

  public val profile_banner_anime_beach_b: DrawableResource by lazy {
      init_profile_banner_anime_beach_b()
    }

  public val profile_banner_anime_duo_crimson: DrawableResource by lazy {
      init_profile_banner_anime_duo_crimson()
    }

  public val profile_banner_anime_duo_cyber: DrawableResource by lazy {
      init_profile_banner_anime_duo_cyber()
    }

  public val profile_banner_default: DrawableResource by lazy {
      init_profile_banner_default()
    }

  public val profile_banner_pixel_castle: DrawableResource by lazy {
      init_profile_banner_pixel_castle()
    }

  public val profile_banner_pixel_coast: DrawableResource by lazy {
      init_profile_banner_pixel_coast()
    }

  public val profile_banner_pixel_mecha: DrawableResource by lazy {
      init_profile_banner_pixel_mecha()
    }

  public val profile_banner_pixel_sky: DrawableResource by lazy {
      init_profile_banner_pixel_sky()
    }

  /**
   * The three medal properties are independent lazy values. Reading all three runs three separate
   * init_ calls, each only once, in whatever order the reads happen.
   */
  public val ranking_bronze_medal: DrawableResource by lazy {
      init_ranking_bronze_medal()
    }

  public val ranking_gold_medal: DrawableResource by lazy {
      init_ranking_gold_medal()
    }

  public val ranking_silver_medal: DrawableResource by lazy {
      init_ranking_silver_medal()
    }

  public val reaction_gold_ingot: DrawableResource by lazy {
      init_reaction_gold_ingot()
    }

  public val received_likes_card: DrawableResource by lazy {
      init_received_likes_card()
    }

  /**
   * The splash_ properties do not read one another, so reading them in any order yields the same
   * cached values. A failure in one init_ function leaves the others unaffected.
   */
  public val splash_intro_background: DrawableResource by lazy {
      init_splash_intro_background()
    }

  public val splash_intro_mark: DrawableResource by lazy {
      init_splash_intro_mark()
    }

  public val splash_intro_plate: DrawableResource by lazy {
      init_splash_intro_plate()
    }

  public val splash_loading_art: DrawableResource by lazy {
      init_splash_loading_art()
    }

  public val splash_static_lockup: DrawableResource by lazy {
      init_splash_static_lockup()
    }

  public val taojin_game_portal: DrawableResource by lazy {
      init_taojin_game_portal()
    }

  /**
   * taojin_gift_body and taojin_gift_lid are separate members with separate first-read costs.
   * Reading one leaves the other unbuilt until it is read too.
   */
  public val taojin_gift_body: DrawableResource by lazy {
      init_taojin_gift_body()
    }

  public val taojin_gift_lid: DrawableResource by lazy {
      init_taojin_gift_lid()
    }

  public val taojin_title: DrawableResource by lazy {
      init_taojin_title()
    }

  public val third_contest_trophy: DrawableResource by lazy {
      init_third_contest_trophy()
    }

  public val vip_badge: DrawableResource by lazy {
      init_vip_badge()
    }

  public val work_detail_pk_preview: DrawableResource by lazy {
      init_work_detail_pk_preview()
    }

  /**
   * This is the last of the 196 properties. A new resource is added by declaring another property
   * of this same shape, backed by its own init_ function. Nothing else in the object needs to
   * change, because no member lists, counts or iterates over the others.
   */
  public val wovoon_emoji_v1: DrawableResource by lazy {
      init_wovoon_emoji_v1()
    }
}
