package com.bradania.respond.ui

/**
 * One Word document handed over by the picker: its name, the raw
 * bytes if any, and where it came from so it can be read again through
 * [RespondPlatform.readDocument].
 */
class PickedDocument(val name: String, val bytes: ByteArray?, val location: String?)
