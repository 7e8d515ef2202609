package com.bradania.respond.ui

import androidx.compose.ui.graphics.Color

/** The palette, in light and dark. */
class RespondColors(val dark: Boolean) {
    val accent: Color = pick(0xFF8A6400, 0xFFE9BB1E)
    /**
     * Built directly rather than through pick, so both modes get one value.
     */
    val mark: Color = Color(0xFFE9BB1E) // the same in both modes
    val ground: Color = pick(0xFFF4F4F1, 0xFF111111)
    val surface: Color = pick(0xFFFFFFFF, 0xFF1C1C1E)
    val line: Color = pick(0xFFE2E2DC, 0xFF343436)
    val soft: Color = pick(0xFFF7F6F0, 0xFF262628)
    val ink: Color = pick(0xFF1F1F1F, 0xFFF0F0F0)
    val ink2: Color = pick(0xFF5F5F5F, 0xFFB0B0B0)
    /**
     * Flips with the mode instead of going through pick.
     */
    val onAccent: Color = if (dark) Color.Black else Color.White
    val danger: Color = pick(0xFFB3261E, 0xFFF2B8B5)

    /**
     * Each value is a 0xAARRGGBB Long; the leading FF is full opacity. The light value comes
     * first.
     */
    private fun pick(light: Long, darkLongColor: Long) =
        Color(if (dark) darkLongColor else light)

    /** The colour of a status; unknown statuses share one fallback colour. */
    fun status(status: String): Color = when (status) {
        "change" -> pick(0xFFB45309, 0xFFF59E0B)
        "no-change" -> pick(0xFF64748B, 0xFF94A3B8)
        "done" -> pick(0xFF15803D, 0xFF4ADE80)
        "discuss" -> pick(0xFF2563EB, 0xFF60A5FA)
        else -> pick(0xFF9CA3AF, 0xFF6B7280)
    }
}
