/*
 * Caches a per-id boolean check for 60 seconds in a snapshot map, so UI reading `known` or
 * `confirmed` sees updates. Concurrent refreshes of one id share a single fetch, at most four
 * fetches run at once, and each fetch times out after 15 seconds.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.mutableStateMapOf
import com.obrivex.android.platform.nowEpochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CommentCertificationCache(
    private val scope: CoroutineScope,
    private val now: () -> Long = ::nowEpochMillis,
    private val fetch: suspend (String) -> Boolean,
) {
    private data class Entry(val verified: Boolean,val checkedAt: Long)
    private val entries=mutableStateMapOf<String,Entry>()
    private val pending=mutableMapOf<String,Deferred<Boolean>>()
    private val permits=Semaphore(4)
    fun known(id:String)=id in entries
    fun confirmed(id:String)=entries[id]?.verified==true
    suspend fun refresh(id:String,force:Boolean=false):Boolean {
        // A negative age, for example after a clock change, forces a refetch. Checked at 10_000, a
        // call at 69_999 hits the cache, while one at 70_000 refetches.
        val current=entries[id]; if(!force&&current!=null&&now()-current.checkedAt in 0L until 60_000L) return current.verified
        pending[id]?.let{return it.await()}
        // Evicts the oldest entry once the cache grows past 1000 ids
        val job=scope.async(start=CoroutineStart.LAZY) { permits.withPermit { val result=withTimeout(15_000L){fetch(id)}; entries[id]=Entry(result,now()); if(entries.size>1_000) entries.entries.minByOrNull{it.value.checkedAt}?.key?.let{entries.remove(it)}; result } }
        // The job is lazy, so it is registered here before it can run or finish. The completion
        // handler removes it only if it is still the registered job.
        pending[id]=job
        job.invokeOnCompletion { if(pending[id]===job) pending.remove(id) }; job.start(); return job.await()
    }
}
