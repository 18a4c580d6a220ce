/*
 * Holds app-wide UI settings as lazily created state flows. Most of them are seeded from the UI
 * key-value store on first access. Setters update the in-memory flow first and then write the
 * value back as a string. Store failures are swallowed: reads fall back to defaults, and a failed
 * write changes only the in-memory value. Play history is delegated to AccountPlayHistory through
 * this object's own read and write functions. Pinned direct conversations are kept as a JSON
 * string array.
 */
package com.obrivex.android.ui

import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.persistentActivityVisitor
import com.obrivex.android.platform.uiKeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide UI settings, exposed as state flows and persisted in the UI key-value
 * store [uiKeyValueStore]. Play history is persisted locally and scoped to the
 * selected owner.
 */
object AppSettings {

    /**
     * Created on first use; every read and write below goes through storeGet and storePut rather
     * than touching it directly.
     */
    private val store by lazy { uiKeyValueStore() }

    /**
     * Never read from the store, so the theme always starts as "light" regardless of what was
     * saved.
     */
    private val _themeMode by lazy { MutableStateFlow("light") }
    private val _profileBannerId by lazy { MutableStateFlow(storeGet("ui_profile_banner_id") ?: "") }
    private val _fontScale by lazy { MutableStateFlow(loadFontScale()) }
    private val _notifSystem by lazy { flag("ui_notif_system", default = true) }
    private val _notifDeliver by lazy { flag("ui_notif_deliver", default = true) }
    private val _personalized by lazy { flag("ui_personalized", default = true) }
    private val _analytics by lazy { flag("ui_analytics", default = true) }
    private val _confirmClear by lazy { flag("ui_confirm_clear", default = true) }
    private val _bio by lazy { MutableStateFlow(storeGet("ui_bio") ?: "") }
    private val _gender by lazy { MutableStateFlow(storeGet("ui_gender") ?: "") }
    private val _birthday by lazy { MutableStateFlow(storeGet("ui_birthday") ?: "") }
    private val _location by lazy { MutableStateFlow(storeGet("ui_location") ?: "") }
    /**
     * Receives the failure-swallowing storeGet and storePut as function references, so history
     * persistence shares their error handling.
     */
    private val playHistory by lazy { AccountPlayHistory(read = ::storeGet, write = ::storePut) }
    private val _pinnedDirectConversationIds by lazy {
        MutableStateFlow(loadPinnedDirectConversationIds())
    }

    internal fun activityVisitorId(): String? = persistentActivityVisitor(store)

    /**
     * Only the exact string "true" counts as true, so a stored "TRUE" or "1" yields false; a
     * missing key yields the default.
     */
    private fun flag(key: String, default: Boolean): MutableStateFlow<Boolean> {
        val raw = storeGet(key)
        return MutableStateFlow((raw ?: default.toString()) == "true")
    }

    /**
     * Any exception from the store becomes null, which callers treat the same as a missing key.
     */
    private fun storeGet(key: String): String? = runCatching { store.getString(key) }.getOrNull()
    private fun storePut(key: String, value: String) {
        // Errors are ignored, so the flow value the caller already set stays in memory even when
        // nothing was saved.
        runCatching { store.putString(key, value) }
    }

    // region — Theme

    val themeMode: StateFlow<String> get() = _themeMode.asStateFlow()
    fun setThemeMode(v: String) {
        // Only the light theme is supported; the requested value is ignored.
        _themeMode.value = "light"
        storePut("ui_theme", "light")
    }

    // endregion

    // region — Profile Banner

    val profileBannerId: StateFlow<String> get() = _profileBannerId.asStateFlow()
    fun setProfileBannerId(v: String) {
        // Input such as " abc " is stored as "abc"; clearing stores an empty string rather than
        // removing the key.
        val trimmed = v.trim()
        _profileBannerId.value = trimmed
        storePut("ui_profile_banner_id", trimmed)
    }

    fun clearProfileBannerId() = setProfileBannerId("")

    // endregion

    // region — Font Scale

    private fun loadFontScale(): Float {
        // A non-numeric stored value becomes null and ends up as FONT_SCALE_STANDARD.
        val stored = storeGet("ui_font_scale")?.toFloatOrNull()
        val version = storeGet("ui_font_scale_version")

        // Maps an older stored scale onto the current presets by upper limits.
        fun normalized(cutoffs: List<Pair<Float, Float>>): Float {
            if (stored == null) return FONT_SCALE_STANDARD
            // Cutoffs are checked in order and the first limit above the stored value wins; for
            // version "2", a stored 0.9 is not below 0.83 but is below 0.94, so it maps to 0.83.
            for ((limit, scale) in cutoffs) {
                if (stored < limit) return scale
            }
            return FONT_SCALE_EXTRA_LARGE
        }

        // Only version "3" uses the stored number as is; "2" and any other or missing version go
        // through a table. The mapped result is not saved, so it is recomputed on each load until
        // setFontScale runs. Legacy example: 1.1 maps to 1.00, and 1.3 maps to 1.15.
        return when (version) {
            "3" -> stored ?: FONT_SCALE_STANDARD
            "2" -> normalized(
                listOf(
                    0.83f to FONT_SCALE_SMALL,
                    0.94f to FONT_SCALE_STANDARD,
                    1.08f to FONT_SCALE_LARGE,
                )
            )
            else -> normalized(
                listOf(
                    1.05f to FONT_SCALE_STANDARD,
                    1.25f to FONT_SCALE_LARGE,
                )
            )
        }
    }

    val fontScale: StateFlow<Float> get() = _fontScale.asStateFlow()
    fun setFontScale(v: Float) {
        _fontScale.value = v
        storePut("ui_font_scale", v.toString())
        // Marking the value as version "3" makes the next load take it as stored instead of
        // remapping it.
        storePut("ui_font_scale_version", "3")
    }

    // endregion

    // region — Notifications

    val notifSystem: StateFlow<Boolean> get() = _notifSystem.asStateFlow()
    fun setNotifSystem(v: Boolean) {
        _notifSystem.value = v
        storePut("ui_notif_system", v.toString())
    }

    val notifDeliver: StateFlow<Boolean> get() = _notifDeliver.asStateFlow()
    fun setNotifDeliver(v: Boolean) {
        _notifDeliver.value = v
        storePut("ui_notif_deliver", v.toString())
    }

    // endregion

    // region — Privacy

    val personalized: StateFlow<Boolean> get() = _personalized.asStateFlow()
    fun setPersonalized(v: Boolean) {
        _personalized.value = v
        storePut("ui_personalized", v.toString())
    }

    val analytics: StateFlow<Boolean> get() = _analytics.asStateFlow()
    fun setAnalytics(v: Boolean) {
        _analytics.value = v
        storePut("ui_analytics", v.toString())
    }

    // endregion

    // region — General

    val confirmClear: StateFlow<Boolean> get() = _confirmClear.asStateFlow()
    fun setConfirmClear(v: Boolean) {
        _confirmClear.value = v
        storePut("ui_confirm_clear", v.toString())
    }

    // endregion

    // region — Profile fields

    val bio: StateFlow<String> get() = _bio.asStateFlow()
    fun setBio(v: String) { _bio.value = v; storePut("ui_bio", v) }

    val gender: StateFlow<String> get() = _gender.asStateFlow()
    fun setGender(v: String) { _gender.value = v; storePut("ui_gender", v) }

    val birthday: StateFlow<String> get() = _birthday.asStateFlow()
    fun setBirthday(v: String) { _birthday.value = v; storePut("ui_birthday", v) }

    val location: StateFlow<String> get() = _location.asStateFlow()
    fun setLocation(v: String) { _location.value = v; storePut("ui_location", v) }

    // endregion

    // region — Play History

    internal fun selectPlayHistoryOwner(userId: String?) = playHistory.selectOwner(userId)
    /**
     * These flows come from AccountPlayHistory, whose contents follow the owner passed to
     * selectPlayHistoryOwner.
     */
    val history: StateFlow<List<HistoryItem>> get() = playHistory.history
    val frequentWorks: StateFlow<List<FrequentWorkItem>> get() = playHistory.frequentWorks
    /**
     * When no frequent icon is given, the cover is used for it.
     */
    fun addHistory(title: String, cover: String = "", url: String = "", path: String = "", frequentIcon: String = cover) {
        playHistory.addHistory(title, cover, url, path, frequentIcon)
    }
    fun clearHistory() = playHistory.clearHistory()
    fun toggleFrequentWorkPinned(key: String) = playHistory.toggleFrequentWorkPinned(key)
    fun deleteFrequentWork(key: String) = playHistory.deleteFrequentWork(key)
    fun clearFrequentWorks() = playHistory.clearFrequentWorks()

    // endregion

    // region — Direct message pins

    val pinnedDirectConversationIds: StateFlow<List<String>>
        get() = _pinnedDirectConversationIds.asStateFlow()

    fun isDirectConversationPinned(conversationId: String): Boolean {
        // A blank id is never reported as pinned; the id is not trimmed here, unlike in the
        // mutating methods.
        return conversationId.isNotBlank() && _pinnedDirectConversationIds.value.contains(conversationId)
    }

    /**
     * Trims the id and puts newly pinned ids at the front. It returns the pinned state after the
     * call: with [b, a], toggling "a" gives [b] and returns false, and toggling "c" gives [c, b,
     * a] and returns true.
     */
    fun toggleDirectConversationPinned(conversationId: String): Boolean {
        val id = conversationId.trim()
        if (id.isBlank()) return false
        val current = _pinnedDirectConversationIds.value
        val next = if (id in current) {
            current.filterNot { it == id }
        } else {
            listOf(id) + current
        }
        _pinnedDirectConversationIds.value = next
        savePinnedDirectConversationIds(next)
        return id in next
    }

    fun unpinDirectConversation(conversationId: String) {
        val id = conversationId.trim()
        if (id.isBlank()) return
        val next = _pinnedDirectConversationIds.value.filterNot { it == id }
        // Writes only when something was actually removed, which avoids a store write for ids that
        // were not pinned.
        if (next != _pinnedDirectConversationIds.value) {
            _pinnedDirectConversationIds.value = next
            savePinnedDirectConversationIds(next)
        }
    }

    private fun loadPinnedDirectConversationIds(): List<String> {
        // Malformed JSON or a non-array value gives an empty list. Non-string or blank entries are
        // dropped, and duplicates keep their first position.
        val raw = storeGet("ui_direct_pinned_conversations") ?: return emptyList()
        return runCatching {
            JsonValue.parse(raw).arrayValue
                ?.mapNotNull { it.stringValue?.trim()?.takeIf(String::isNotBlank) }
                ?.distinct()
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun savePinnedDirectConversationIds(ids: List<String>) {
        // Duplicates are removed again before encoding, so the saved array matches what a reload
        // would produce.
        val encoded = JsonValue.arr(ids.distinct().map(JsonValue::str)).serialized(false)
        storePut("ui_direct_pinned_conversations", encoded)
    }

    // endregion

    // region — Constants

    const val FONT_SCALE_SMALL = 0.78f
    const val FONT_SCALE_STANDARD = 0.83f
    const val FONT_SCALE_LARGE = 1.00f
    /**
     * This is also the fallback when a legacy stored scale is not below any cutoff.
     */
    const val FONT_SCALE_EXTRA_LARGE = 1.15f

    // endregion
}
