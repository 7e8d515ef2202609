package com.bradania.respond.android

import android.content.Context
import com.bradania.respond.core.RespondCore
import com.bradania.respond.ui.LaunchOptions
import com.bradania.respond.ui.RespondModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The shared engine state: one model per process, rebuilt when the preferred
 * language set changes, with a single shared [AndroidPlatform]. Guarded by
 * [making] so concurrent callers can never build two models at once.
 */
internal object Models {
    @Volatile var platform: AndroidPlatform? = null; private set
    /**
     * Read and written only while holding making.
     */
    private var languages: List<String> = emptyList()
    private var model: RespondModel? = null

    /** Serializes model creation. */
    private val making = Mutex()

    /** The shared platform (created once, reused across relaunches). */
    fun platform(context: Context, launch: LaunchOptions): AndroidPlatform =
        platform ?: synchronized(this) {
            // Checked again under the lock so two racing callers never build two platforms; the
            // volatile field lets later callers skip the lock.
            platform ?: AndroidPlatform(context, launch).also {
                // Reset only runs when the platform is first built; later launches with reset get
                // the cached platform untouched.
                if (launch.reset) it.reset()
                platform = it
            }
        }

    /**
     * The shared model for the platform's preferred languages, rebuilt when
     * they changed. A newly built model is started on the main dispatcher.
     */
    suspend fun model(platform: AndroidPlatform): RespondModel {
        // Build at most one model, even with concurrent callers.
        making.withLock {
            val langs = platform.languages
            val current = model
            // List equality is order-sensitive, so reordered languages also force a rebuild.
            if (current != null && langs == languages) return current
            current?.close()
            val core = RespondCore.load(langs)
            return withContext(Dispatchers.Main) {
                RespondModel(platform, core).also {
                    model = it
                    languages = langs
                    it.start()
                }
            }
        }
    }

    @Volatile var debugLanguage: String? = null
    @Volatile var debugApiBase: String? = null
}
