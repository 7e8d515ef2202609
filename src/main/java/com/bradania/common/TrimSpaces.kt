package com.bradania.common

import kotlin.text.CharCategory

// Trims tabs and space separators from both ends; other whitespace stays.
internal fun String.trimSpaces(): String {
    // No-break space counts as space; newlines and carriage returns stay.
    val space: (Char) -> Boolean = { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
    return trim(space)
}
