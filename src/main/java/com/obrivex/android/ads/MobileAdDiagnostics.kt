/*
 * Records ad impressions and completions as JSON observations, keeps them in shared preferences,
 * and uploads them one at a time over HTTP. Calling opportunity() starts the single upload loop on
 * first use, wakes it, and returns an Opportunity for one ad show. Opportunity events pass through
 * enqueue into a bounded channel. A background consumer appends them to the stored queue under the
 * mutex and then signals the uploader. The uploader reads the head under the same mutex, posts it,
 * and removes it only if the stored head still matches.
 */
package com.obrivex.android.ads

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object MobileAdDiagnostics {
    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so many wake signals sent while the uploader is busy collapse into one pending
     * pass.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Holds up to 256 unsaved observations; enqueue uses trySend, so a full channel drops the
     * observation instead of blocking the ad callback.
     */
    private val pending = Channel<Pair<Context, JSONObject>>(256)
    /**
     * Serialises every read-modify-write of the stored queue between the storage consumer and the
     * uploader.
     */
    private val lock = Mutex()
    private val started = AtomicBoolean(false)
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    // Stores queued observations (at most 200 kept) and wakes the uploader.
    init {
        scope.launch {
            for ((context, payload) in pending) {
                runCatching {
                    lock.withLock {
                        val rows = queue(context)
                        // Trims the oldest rows until a slot is free, so 200 stored rows become
                        // 199 before the new one is added.
                        while (rows.length() >= 200) rows.remove(0)
                        rows.put(payload)
                        save(context, rows)
                    }
                    // Signalled only after the save succeeds, so the uploader finds the new row.
                    wake.trySend(Unit)
                }.onFailure { Log.w("WovoonCsj", "Auction observation could not be queued") }
            }
        }
    }

    fun opportunity(context: Context, placement: String, slot: String, rewardRequestId: String? = null): Opportunity {
        val app = context.applicationContext
        if (started.compareAndSet(false, true)) {
            // Uploads stored observations oldest first, retrying after a minute on failure.
            scope.launch {
                for (signal in wake) {
                    // An empty queue breaks out of this loop to wait for the next wake signal.
                    while (CsjAds.enabled(app)) {
                        // Only the read holds the lock, so a slow upload never blocks queueing.
                        val head = lock.withLock { queue(app).optJSONObject(0) } ?: break
                        // Success counts as sent, and so does a 400, 413 or 422 rejection, which
                        // drops a refused payload instead of retrying it forever. Other codes and
                        // exceptions give false.
                        val sent = runCatching {
                            val body = head.toString().toRequestBody("application/json".toMediaType())
                            http.newCall(
                                Request.Builder()
                                    .url((System.getProperty("obrivex.gateway") ?: "https://www.adserver.example").trimEnd('/') + "/api/public/ads/gromore/observations")
                                    .post(body)
                                    .build(),
                            ).execute().use { response ->
                                response.isSuccessful ||
                                    (response.code in listOf(400, 413, 422)).also {
                                        if (it) Log.w("WovoonCsj", "Auction observation rejected http=${response.code}")
                                    }
                            }
                        }.getOrDefault(false)
                        if (!sent) {
                            // The same head is retried after a minute; continue rechecks enabled
                            // first.
                            delay(60_000)
                            continue
                        }
                        val saved = runCatching {
                            lock.withLock {
                                val rows = queue(app)
                                // The consumer may have trimmed the head off meanwhile. Kind is
                                // compared as well because IMPRESSION and COMPLETE rows of one
                                // Opportunity share an id.
                                if (rows.optJSONObject(0)?.optString("id") == head.optString("id") &&
                                    rows.optJSONObject(0)?.optString("kind") == head.optString("kind")) {
                                    rows.remove(0)
                                    save(app, rows)
                                }
                            }
                            true
                        }.getOrElse {
                            Log.w("WovoonCsj", "Auction observation acknowledgement could not be saved")
                            false
                        }
                        // The head stays stored and is posted again on the next pass.
                        if (!saved) delay(60_000)
                    }
                }
            }
        }
        // Sent on every call, so rows stored by earlier runs also get uploaded.
        wake.trySend(Unit)
        return Opportunity(app, placement, slot, rewardRequestId)
    }

    /**
     * Missing or unparseable stored text yields an empty array, which the next save then writes
     * over the corrupt text.
     */
    private fun queue(context: Context): JSONArray =
        runCatching { JSONArray(context.getSharedPreferences("gromore_observations_v1", Context.MODE_PRIVATE).getString("pending", "[]")) }.getOrDefault(JSONArray())

    /**
     * commit() writes synchronously and returns false on failure; check turns that into an
     * exception, which the callers' runCatching catches.
     */
    private fun save(context: Context, rows: JSONArray) = check(
        context.getSharedPreferences("gromore_observations_v1", Context.MODE_PRIVATE).edit().putString("pending", rows.toString()).commit(),
    )

    private fun enqueue(context: Context, payload: JSONObject): Boolean =
        CsjAds.enabled(context) && pending.trySend(context to payload).isSuccess

    /**
     * Records at most one IMPRESSION, and at most one COMPLETE, which comes only after an
     * impression whose payload was queued.
     */
    class Opportunity(private val context: Context, private val placement: String, private val slot: String, private val rewardRequestId: String?) {
        /**
         * Shared by both rows so the server can pair them.
         */
        private val id = UUID.randomUUID().toString()
        private val shown = AtomicBoolean(false)
        private val complete = AtomicBoolean(false)
        private var lastPayload: JSONObject? = null

        fun loaded(manager: MediationBaseManager?) = CsjAds.logLoaded(placement, manager)

        fun failed(code: Int) {
            Log.i("WovoonCsj", "$placement failed code=$code")
        }

        @Synchronized fun shown(manager: MediationBaseManager?) {
            if (shown.compareAndSet(false, true)) record("IMPRESSION", manager)
        }

        @Synchronized fun completed() {
            if (shown.get() && complete.compareAndSet(false, true)) lastPayload?.let {
                // Copied through toString so that setting kind leaves the stored impression
                // payload unchanged.
                MobileAdDiagnostics.enqueue(context, JSONObject(it.toString()).put("kind", "COMPLETE"))
            }
        }

        private fun record(kind: String, manager: MediationBaseManager?) {
            runCatching {
                val info = manager?.showEcpm
                // Lowercases the name, turns hyphens into underscores and drops spaces, so
                // "Gm-Adx" becomes "gm_adx" and maps to GM_ADX; null or unmatched names give
                // UNKNOWN.
                val network = when (info?.sdkName?.lowercase()?.replace("-", "_")?.replace(" ", "")) {
                    "csj", "pangle", "穿山甲" -> "CSJ"
                    "gdt", "优量汇" -> "GDT"
                    "ks", "ksad", "kuaishou", "快手" -> "KS"
                    "ms", "meishu", "美数", "adm" -> "MEISHU"
                    "sigmob" -> "SIGMOB"
                    "baidu", "百度" -> "BAIDU"
                    "gm", "gm_adx", "gmadx", "gromore" -> "GM_ADX"
                    else -> "UNKNOWN"
                }
                // Non-numeric or non-positive values become null, and positive ones are divided by
                // 100, so "1250" gives 12.50.
                val ecpm = info?.ecpm?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.movePointLeft(2)
                val payload = JSONObject()
                    .put("id", id)
                    .put("kind", kind)
                    .put("placement", placement)
                    .put("aggregateSlot", slot)
                    .put("network", network)
                    .put("ecpmYuan", ecpm ?: JSONObject.NULL)
                    .put("rewardRequestId", rewardRequestId ?: JSONObject.NULL)
                // The payload is kept for completed() only if enqueue accepted it.
                if (enqueue(
                    context,
                    payload,
                )) lastPayload = payload
            }.onFailure { Log.w("WovoonCsj", "GroMore observation metadata unavailable") }
        }
    }
}
