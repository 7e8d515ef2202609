package com.bradania.respond.ui

/** Whether a count is at least one and below Int.MAX_VALUE. */
fun isPositiveCount(value: Int): Boolean = value in 1..<Int.MAX_VALUE
