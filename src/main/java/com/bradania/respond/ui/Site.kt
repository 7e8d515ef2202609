package com.bradania.respond.ui

/**
 * The website addresses: the privacy policy, the terms and the contact.
 * Per-language policy pages resolve for every language in the set below,
 * with the general page as the fallback.
 */
object Site {
    /**
     * Tags match exactly, so "pt" alone or "zh" falls back to the general page.
     */
    private val POLICY_PAGES = setOf(
        "ar", "da", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko", "nl", "pl",
        "pt-BR", "pt-PT", "ru", "sv", "tr", "zh-Hans", "zh-Hant",
    )

    /** The privacy policy in a language matching the app's own (BCP-47). */
    fun privacyPolicy(language: String): String {
        // "no" is rewritten before the lookup.
        val tag = if (language == "no") "nb" else language // "no" maps to Norwegian Bokmål "nb"
        // "nb" is accepted outside the set, so it also gets its own page. Any unlisted tag gets
        // privacy.html.
        val page = if (tag in POLICY_PAGES || tag == "nb") "privacy-$tag" else "privacy"
        return "https://app-maker.example/legal/$page.html"
    }

    /** The terms of service, in Japanese or English. */
    fun terms(language: String): String =
        if (language == "ja") "https://app-maker.example/legal/terms-ja.html"
        else "https://app-maker.example/legal/terms-en.html"

    /** The support contact address. */
    const val CONTACT: String = "mailto:support@app-maker.example"
}
