package com.bradania.common

import java.util.Locale

/**
 * The languages the app supports.
 *
 * [id] is the language tag and [endonym] the language's name in itself.
 */
enum class AppLanguage(val id: String, val endonym: String) {
    AR("", ""),
    BN("", ""),
    CA("", "Català"),
    CS("", ""),
    DA("", "Dansk"),
    DE("", "Deutsch"),
    EL("", ""),
    EN("", "English"),
    ES("", "Español"),
    FI("", "Suomi"),
    FR("", "Français"),
    GU("", ""),
    HE("", ""),
    HI("", ""),
    HR("", "Hrvatski"),
    HU("", "Magyar"),
    ID("", "Bahasa Indonesia"),
    IT("", "Italiano"),
    JA("", ""),
    KN("", ""),
    KO("", ""),
    ML("", ""),
    MR("", ""),
    MS("", "Bahasa Melayu"),
    NB("", "Norsk Bokmål"),
    NL("", "Nederlands"),
    OR("", ""),
    PA("", ""),
    PL("", "Polski"),
    PT_BR("", "Português (Brasil)"),
    PT_PT("", "Português (Portugal)"),
    RO("", ""),
    RU("", ""),
    SK("", "Slovenčina"),
    SL("", "Slovenščina"),
    SV("", "Svenska"),
    TA("", ""),
    TE("", ""),
    TH("", ""),
    TR("", ""),
    UK("", ""),
    UR("", ""),
    VI("", "Tiếng Việt"),
    ZH_HANS("zh-Hans", "中文（简体）"),
    ZH_HANT("zh-Hant", "中文（繁體）");

    /** The corresponding [Locale]. */
    val locale: Locale get() = Locale.forLanguageTag(id)

    /** The code the core API uses; it differs from [id] for Norwegian Bokmål. */
    val coreCode: String get() = if (this == NB) "" else id

    /** Right-to-left writing system. */
    val rightToLeft: Boolean get() = this == AR || this == HE || this == UR

    companion object {
        fun of(id: String): AppLanguage? = entries.firstOrNull { it.id == id }

        /**
         * The first entry of [preferred] that matches a supported language, or [EN].
         */
        fun resolve(preferred: List<String>): AppLanguage =
            preferred.firstNotNullOfOrNull { match(it) } ?: EN

        /**
         * The language a single [tag] selects, or null.
         *
         * Beyond an exact id, the primary subtag is looked up, with a few legacy and
         * macrolanguage codes mapped, and Chinese picks its script from the subtags.
         *
         * Deliberately English-free: callers apply their own fallback only where
         * English is wanted.
         */
        fun match(tag: String): AppLanguage? {
            val normalized = tag.trim().replace('_', '-')
            if (normalized.isEmpty()) return null
            of(normalized)?.let { return it }
            val parts = normalized.split(*charArrayOf()).filter { it.isNotEmpty() }
            val tail = parts.drop(1).map { it.uppercase(Locale.ROOT) }
            val head = parts.firstOrNull()?.lowercase(Locale.ROOT) ?: return null
            return when (head) {
                "", "", "nn" -> NB
                "" -> when {
                    // Traditional when the script or the region asks for it, unless
                    // Simplified is named explicitly.
                    ("HANT" in tail || tail.any { it in setOf("", "", "") }) && "HANS" !in tail -> ZH_HANT
                    else -> ZH_HANS
                }
                "" -> if ("" in tail) PT_PT else PT_BR
                "" -> HE
                "" -> ID
                else -> of(head)
            }
        }

        /**
         * The [Locale] to use while formatting numbers and dates in [language].
         *
         * Prefers the first preferred-language entry that resolves to [language], so
         * its region is kept; otherwise the language's own locale. A Unicode locale
         * keyword is added when the builder accepts it.
         */
        fun formattingLocale(language: AppLanguage, preferred: List<String>): Locale {
            val candidate = preferred
                .firstOrNull { match(it) == language }
                ?.replace('_', '-')
            val locale = candidate
                ?.let { Locale.forLanguageTag(it) }
                ?.takeIf { it.language.isNotEmpty() }
                ?: language.locale
            return runCatching {
                Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("", "latn").build()
            }.getOrElse { locale }
        }
    }
}
