package com.bradania.common.ui

/**
 * The strings for the shared update UI.
 */
class UpdateTexts(
    val requiredTitle: String,
    val requiredBody: String,
    val availableTitle: String,
    val availableBody: (String) -> String,
    val action: String,
    val later: String,
    /**
     * Language tag of the active UI language, used to pick the localized update message.
     */
    val languageTag: String,
)
