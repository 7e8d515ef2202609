package com.bradania.common.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.common.AppUpdate
import com.bradania.common.AppUpdateChecker
import com.bradania.common.AppUpdateInfo
import com.bradania.common.AppUpdateNames
import com.bradania.common.AppUpdatePolicy
import com.bradania.common.ClientInfo
import com.bradania.common.Prefs
import com.bradania.common.UrlConnectionHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A shell's app-update coordinator. It wraps an optional [AppUpdateChecker], maps update urls through
 * [target] before handing them to [openUrl], and exposes the current decision and notice as snapshot
 * state for the update UI to read. Its [checker] is `null` when updates are disabled, and the model is
 * then inert.
 */
class AppUpdateModel(
    val checker: AppUpdateChecker?,
    private val target: (String?) -> String,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // The decision drives composition, so it is kept as snapshot state rather than a plain var.
    var decision by mutableStateOf(checker?.decision ?: AppUpdatePolicy.Decision.NONE)
        private set
    var notice by mutableStateOf(checker?.notice)
        private set

    /** Whether the update gate must cover the screen (a REQUIRED update). */
    val blocks: Boolean get() = decision.kind == AppUpdatePolicy.Kind.REQUIRED

    /** Run the due-respecting check, then [refresh] the cached decision + notice once settled. */
    fun checkIfStale(onDone: () -> Unit = {}) {
        // With no checker this returns at once and onDone is never called, so callers must not
        // wait on it to finish a disabled model.
        val c = checker ?: return
        // A failed check is swallowed, so refresh and onDone still run and the UI shows whatever
        // the checker last cached.
        scope.launch { runCatching { c.checkIfStale() }; refresh(); onDone() }
    }

    /** Recompute [decision] + [notice] from the checker's state. */
    fun refresh() {
        val c = checker ?: return
        decision = c.decision
        notice = c.notice
    }

    /** The localized server `message` for [texts]' [UpdateTexts.languageTag], or the [UpdateTexts.requiredBody] fallback. */
    fun message(texts: UpdateTexts): String =
        checker?.cachedInfo?.messageFor(texts.languageTag) ?: texts.requiredBody

    /** Dismiss the current [notice] and clear it from view. */
    fun dismissNotice() {
        val n = notice ?: return
        checker?.dismiss(n)
        // A non-null notice only ever comes from a non-null checker, so the dismissal always
        // reaches it before the notice is hidden.
        notice = null
    }

    /** Open the page for [decision]'s [AppUpdatePolicy.Decision.url] via [openUrl]. */
    fun update(decision: AppUpdatePolicy.Decision = this.decision) {
        // Every url is mapped through target first, so the page matches this install's os, arch
        // and sideload flag.
        openUrl(target(decision.url))
    }

    /**
     * The shared [AppUpdateChecker.Store] backed by a product's [Prefs], under its key prefix.
     */
    class PrefsStore(private val prefs: Prefs, keyPrefix: String) : AppUpdateChecker.Store {
        /**
         * Keys are scoped by prefix so products sharing one Prefs do not collide; prefix "x" gives
         * "x.appUpdate.checkedAt".
         */
        private val checkedAt = "$keyPrefix.appUpdate.checkedAt"
        private val body = "$keyPrefix.appUpdate.body"
        private val bodyAt = "$keyPrefix.appUpdate.bodyAt"
        private val dismissedLatest = "$keyPrefix.appUpdate.dismissedLatest"

        /**
         * Times are stored as decimal strings, and a stored value that does not parse as a Long
         * reads back as null.
         */
        override var checkedAtMillis: Long?
            get() = prefs.string(checkedAt)?.toLongOrNull()
            set(v) = prefs.putString(checkedAt, v?.toString())

        override var answer: String?
            get() = prefs.string(body)
            set(v) = prefs.putString(body, v)

        override var answeredAtMillis: Long?
            get() = prefs.string(bodyAt)?.toLongOrNull()
            set(v) = prefs.putString(bodyAt, v?.toString())

        override var dismissed: String?
            get() = prefs.string(dismissedLatest)
            set(v) = prefs.putString(dismissedLatest, v)

        /** The four keys this store uses. */
        val keys: List<String> get() = listOf(checkedAt, body, bodyAt, dismissedLatest)
    }

    companion object {
        /**
         * Build a product's update coordinator. With [enabled] and a parseable [ClientInfo.version] it builds
         * the checker (prefs-backed store + update source); otherwise [checker] is `null` and the model is inert.
         */
        fun of(
            client: ClientInfo,
            names: AppUpdateNames,
            prefs: Prefs,
            keyPrefix: String,
            apiBase: String,
            sideload: Boolean,
            openUrl: (String) -> Unit,
            enabled: Boolean = true,
        ): AppUpdateModel {
            // The checker is built only when enabled and the version parses; a build string that
            // is not an integer gives a null build code rather than disabling updates.
            val checker = if (enabled && AppUpdateInfo.isVersion(client.version)) AppUpdateChecker(
                store = PrefsStore(prefs, keyPrefix),
                platform = client.platform,
                version = client.version,
                build = client.build.toIntOrNull(),
                fetch = AppUpdate.source(UrlConnectionHttp(), AppUpdate.endpoint(apiBase), client),
            ) else null
            return AppUpdateModel(
                checker = checker,
                target = { names.target(it, client.os, sideload, client.arch) },
                openUrl = openUrl,
            )
        }
    }
}
