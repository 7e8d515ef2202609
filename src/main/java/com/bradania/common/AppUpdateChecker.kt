/*
 * Keeps a cached app-update answer for one platform and turns it into a decision for the running
 * version and build. Checks share one mutex, so they never fetch at once; each records its time,
 * then stores the answer only when fetch and ownPart both return text. The derived properties
 * reread the store on every access.
 */
package com.bradania.common

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppUpdateChecker(
    private val store: Store,
    val platform: String,
    val version: String,
    val build: Int?,
    private val fetch: suspend () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    interface Store {
        var checkedAtMillis: Long?
        var answeredAtMillis: Long?

        /** Only this platform's part of the answer. */
        var answer: String?
        var dismissed: String?
    }

    /**
     * A stored answer that fails to decode counts as no answer, so decision becomes NONE.
     */
    val cachedInfo: AppUpdateInfo?
        get() = store.answer?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrNull() }

    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(version, build, it) } ?: AppUpdatePolicy.Decision.NONE

    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf {
            // A dismissal hides only the notice with the matching key, so a new noticeKey shows
            // again.
            it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != store.dismissed
        }

    val lastCheckedAtMillis: Long? get() = store.checkedAtMillis
    val answeredAtMillis: Long? get() = store.answeredAtMillis

    private val asking = Mutex()

    suspend fun checkIfStale() {
        asking.withLock {
            // Staleness is tested inside the lock, so a caller queued behind a running check sees
            // the time that check wrote.
            if (AppUpdatePolicy.isStale(store.checkedAtMillis, now())) ask()
        }
    }

    suspend fun check() {
        asking.withLock { ask() }
    }

    /**
     * The check time is written before the network request, not after.
     * Request errors are swallowed; only this platform's part of the answer is stored.
     */
    private suspend fun ask() {
        store.checkedAtMillis = now()
        // On failure the earlier answer and answeredAtMillis stay as they were.
        val body = runCatching { fetch() }.getOrNull() ?: return
        val mine = AppUpdateInfo.ownPart(body, platform) ?: return
        store.answeredAtMillis = now()
        store.answer = mine
    }

    fun dismiss(decision: AppUpdatePolicy.Decision) {
        store.dismissed = decision.noticeKey
    }
}
