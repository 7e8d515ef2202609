package com.bradania.respond.core

/**
 * The family of apps as a catalogue: each app declares where it lives, for the
 * cross-promotion row.
 *
 * - [onPlay]: true  → listed on Google Play, linked through [playUrl].
 * - [onPlay]: false → not on Play; [downloadUrl] points to the download page instead.
 */
enum class FamilyApp(
    val id: String,          // key suffix: family<id>Name, family<id>Line
    val edition: String,     // download-page slug: /download/<system>/<edition>
    val androidPackage: String,
    val onPlay: Boolean,
) {
    ZOTERO("Zotero", "zotero", "com.bradania.zotero", onPlay = true),
    MENDELEY("Mendeley", "mendeley", "com.bradania.mendeley", onPlay = true),
    READ("Read", "read", "com.bradania.read", onPlay = true),
    SCOUT("Scout", "scout", "com.bradania.scout", onPlay = false),
    LATEX("Latex", "latex", "com.bradania.latex", onPlay = false);

    /**
     * E.g. ZOTERO gives "familyZoteroName", so id casing must match the key.
     */
    val nameKey: String get() = "family$id" + "Name"
    /**
     * Only LATEX breaks the family<id>Line pattern; READ, for example, gets "familyReadLine".
     */
    val lineKey: String get() = if (this == LATEX) "familyLatexLineAndroidPc" else "family${id}Line"

    val playUrl: String get() = "https://play.google.com/store/apps/details?id=$androidPackage"
    /**
     * E.g. SCOUT with system "android" ends in /download/android/scout.
     */
    fun downloadUrl(system: String) = "https://apps.example/download/$system/$edition"

    companion object {
        /**
         * Keeps declaration order, so the Play row shows ZOTERO, MENDELEY, READ.
         */
        fun forPlay(): List<FamilyApp> = entries.filter { it.onPlay }
    }
}
