package com.bradania.common

import java.net.URI

/**
 * Scrubs crash and telemetry text.
 *
 * Two redaction modes:
 *  - [redactText]      — strips credentials, collapses paths to `<path>.ext` and bare
 *                        document names to `< file>.ext`, cuts URLs to scheme and host,
 *                        and replaces e-mails, DOIs and the user name.
 *  - [redactExceptionText] — [redactText], then quoted runs collapse to `<redacted>`
 *                        between their quote marks.
 *
 * [Environment.NONE] takes no user name, so only a caller-supplied user can be
 * redacted.
 */
object CrashScrubber {

    /** Breadcrumb extras to drop. */
    val UI_BREADCRUMB_DROPPED_KEYS: Set<String> = setOf("title")

    /** Allowlisted keys for HTTP breadcrumbs/events. */
    val HTTP_BREADCRUMB_KEYS: Set<String> = setOf(
        "url", "method", "status_code", "reason",
        "request_body_size", "response_body_size", "request_start",
    )

    /** Known file extensions — a redacted path keeps one of these. */
    val KNOWN_EXTENSIONS: Set<String> = setOf(
        // documents & data
        "pdf", "json", "sqlite", "sqlite3", "db", "wal", "shm",
        "txt", "md", "markdown",
        "png", "jpg", "jpeg", "heic", "gif", "tif", "tiff", "zip",
        "plist", "csv", "tsv", "bib", "ris",
        "docx", "doc", "xlsx", "pptx", "rtf",
        "xml", "html", "htm", "epub",
        // code, build & system artifacts
        "log", "lock", "tmp", "ink", "strings", "xcstrings",
        "swift", "m", "mm", "h", "c", "cpp", "dylib",
        "app", "appex", "bundle", "framework",
        "properties", "kt", "jar",
    )

    // ── Keys ───────────────────────────────────────────────────────

    /** True when the lowercased key contains any sensitive word. */
    fun isSensitiveExtraKey(key: String): Boolean {
        // Substring match, so "subtitle" and "documentId" count as sensitive too.
        val k = key.lowercase()
        return listOf("title", "path", "email", "token", "annotation", "document")
            .any { it in k }
    }

    // ── Text ───────────────────────────────────────────────────────

    /** The one user identity redaction can take: a caller-supplied account name. */
    data class Environment(val userName: String?) {
        companion object {
            val NONE = Environment(null)

            /** Derives a user name: the home-directory basename first, account name
             *  as backup. Names shorter than 3 characters or generic ones are skipped. */
            fun of(home: String?, userName: String?): Environment {
                // Trailing slashes or backslashes are trimmed first, so "/home/xyz/" and
                // "C:\Users\xyz" both yield "xyz".
                val candidates = listOf(
                    home?.trimEnd('/', '\\')?.substringAfterLast('/')
                        ?.substringAfterLast('\\'),
                    userName,
                )
                val best = candidates
                    .filterNotNull()
                    .firstOrNull { it.length >= 3 && it.lowercase() !in genericUserNames }
                return Environment(best)
            }

            private val genericUserNames = setOf(
                "mobile", "root", "user", "users", "shared", "admin", "guest", "home",
            )
        }
    }

    fun redactText(text: String, env: Environment = Environment.NONE): String {
        if (text.isEmpty()) return text
        var out = redactPaths(redactKeys(text))

        out = URL.replace(out) { m ->
            val path = m.groups[3]?.value.orEmpty()
            m.groupValues[1] + "://" + m.groupValues[2] + if (path.isNotEmpty()) "/<redacted>" else ""
        }
        out = EMAIL.replace(out, "<email>")
        out = DOI.replace(out, "<doi>")
        // Document file names outside a recognised path.
        out = BARE_FILE.replace(out) { m -> "< file>." + m.groupValues[1] }

        // Checked again because Environment can be built directly with a short name.
        if (env.userName != null && env.userName.length >= 3) {
            val name = Regex.escape(env.userName)
            // The boundaries stop a short name from matching inside a longer word. Matching
            // ignores case.
            out = Regex("(?<![\\p{L}\\p{N}_])$name(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)
                .replace(out, "<user>")
        }
        return out
    }

    /** Credentials only; paths and other text are left as they are. */
    fun redactKeys(text: String): String {
        // Group 1 keeps "Bearer " and its spacing. Tokens under 8 characters are left as they are.
        var out = BEARER.replace(text) { it.groupValues[1] + "<key>" }
        // The key name, separator and opening quote survive. `api_key="abcd1234efgh"` becomes
        // `api_key="<key>"`.
        out = API_KEY_HEADER.replace(out) { it.groupValues[1] + "<key>" }
        out = SECRET_KEY.replace(out, "<key>")
        out = GOOGLE_KEY.replace(out, "<key>")
        out = GOOGLE_AUTH_KEY.replace(out, "<key>")
        return out
    }

    /** [redactText] plus redaction of quoted spans, keeping the quote marks. */
    fun redactExceptionText(text: String, env: Environment = Environment.NONE): String =
        QUOTED.replace(redactText(text, env)) { it.value.take(1) + "<redacted>" + it.value.takeLast(1) }

    /**
     * Collapse path runs. A run starts at a known prefix (`~/`, root-level dir,
     * drive letter, UNC) or a `file://` URL and reaches up to a terminator
     * (newline, quote, angle bracket, pipe). Within it, the path ends at the last
     * known file extension — so embedded spaces survive — or else at the first
     * list-continuation separator (`, name=`).
     */
    private fun redactPaths(text: String): String {
        val out = StringBuilder()
        var cursor = 0
        for (m in PATH_START.findAll(text)) {
            val start = m.range.first
            // Skips matches that fall inside a path already consumed.
            if (start < cursor) continue
            var tokenEnd = start
            // The token may hold spaces. It stops only at a terminator or the end of the text.
            while (tokenEnd < text.length && text[tokenEnd] !in PATH_TERMINATORS) tokenEnd++
            val span = text.substring(start, tokenEnd)
            val (relEnd, ext) = pathLength(span)
            out.append(text, cursor, start)
            out.append("<path>").append(ext?.let { ".$it" } ?: "")
            // Text after the path's end, within the token, is copied on as plain text.
            cursor = start + relEnd
        }
        out.append(text, cursor, text.length)
        return out.toString()
    }

    /** Returns (length within span, extension). No known extension → up to the first
     *  list separator or the whole token, trailing punctuation trimmed. */
    private fun pathLength(span: String): Pair<Int, String?> {
        val ext = EXTENSION.findAll(span).filter { it.groupValues[1].lowercase() in KNOWN_EXTENSIONS }.lastOrNull()
        // The last known extension wins. "/Users/x/My Paper.pdf, page 3" gives "<path>.pdf, page
        // 3".
        if (ext != null) return ext.groups[1]!!.range.last + 1 to ext.groups[1]!!.value

        var end = LIST_SEPARATOR.find(span)?.range?.first ?: span.length
        // Stopping at 1 keeps the path at least one character long. "~/notes." gives "<path>."
        // because the trailing dot is left out.
        while (end > 1 && span[end - 1] in " \t.,;:)]}") end--
        return end to null
    }

    /** Prefix rules for frame paths, tried in order; each maps the matched prefix
     *  to its replacement. */
    private val FRAME_PREFIX_RULES: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        Regex("^(?:/private)?/var/mobile/Containers/(?:Data/Application|Shared/AppGroup|Data/PluginKitPlugin)/[0-9A-Fa-f-]{36}") to { _: MatchResult -> "<container>" },
        // macOS app and group containers.
        Regex("^/Users/[^/]+/Library/(?:Group )?Containers/[^/]+(?:/Data)?") to { _: MatchResult -> "<container>" },
        Regex("^(?:/Users|/home)/[^/]+") to { _: MatchResult -> "~" },
        Regex("^(\\\\\\\\\\?\\\\)?([A-Za-z]:[\\\\/])Users[\\\\/][^\\\\/]+") to { m: MatchResult -> m.groupValues[2] + "Users\\<user>" },
    )

    /** Replaces a known home or container prefix of a frame path; other paths
     *  are returned unchanged. */
    fun redactFramePath(path: String): String {
        // First match wins. Container rules must come before the generic /Users rule, or they
        // would become "~/Library/Containers/...".
        for ((pattern, replacement) in FRAME_PREFIX_RULES) {
            val match = pattern.find(path) ?: continue
            // Every rule is anchored with ^, so the rest starts right after the prefix.
            // "C:\Users\x\AppData" gives "C:\Users\<user>\AppData".
            return replacement(match) + path.substring(match.range.last + 1)
        }
        return path
    }

    /** Collapse a URL to its scheme, host and port. */
    fun hostOnly(string: String): String? {
        // Parse errors, relative URIs and authority-less URIs all give null. The port is appended
        // only when explicit.
        val uri = runCatching { URI(string) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: return null
        val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
        return scheme + "://" + host + if (uri.port != -1) ":" + uri.port else ""
    }

    /** Generic tree scrubber; non-string leaves pass through. */
    fun redactValue(value: Any?, env: Environment = Environment.NONE): Any? = when (value) {
        is String -> redactText(value, env)
        is Map<*, *> -> value.mapValues { redactValue(it.value, env) }
        is List<*> -> value.map { redactValue(it, env) }
        is Array<*> -> value.map { redactValue(it, env) }
        else -> value
    }

    // ── Rules ──────────────────────────────────────────────────────

    private val PATH_TERMINATORS: Set<Char> =
        "\n\r\"`“”「」『』<>|".toSet()

    /**
     * The lookbehinds stop "/tmp" or "~/" inside a URL or a longer path from starting a new run.
     */
    private val PATH_START = Regex(
        "(?:" +
            "(?i:file):/{1,3}|" +                             // file:/, file://, file:///
            "(?<![\\p{L}\\p{N}_.\\-/\\\\])~/|" +              // ~/ not preceded by word/path/URL chars
            "(?<![\\p{L}\\p{N}_.\\-/\\\\])/" +                // leading-slash prefixes,
                "(?:Users|var|private|Library|tmp|Volumes|home|mnt|storage|sdcard|data|Network)" +
                "(?=/|\\b)|" +                                 // ...followed by / or a word boundary
            "(?<![\\p{L}\\p{N}_])[A-Za-z]:[\\\\/]|" +         // C:\ or C:/, not mid-word
            "\\\\\\\\[?.]?\\\\?[^\\\\\\s]+\\\\" +             // UNC \\server\share, \\?\C:\
        ")",
    )

    /** File extension: a dot and 1–10 alphanumerics, followed by the end, whitespace
     *  or closing punctuation — or by a dot before whitespace or the end. */
    private val EXTENSION =
        Regex("\\.([A-Za-z0-9]{1,10})(?=$|[\\s,;:)\\]}!?'’]|\\.(?:\\s|$))")

    /** List continuation `, name=` or `; name:` that starts a new logged value. */
    private val LIST_SEPARATOR =
        Regex("[,;] +[A-Za-z_][A-Za-z0-9_.]*[=:]")

    private val URL =
        Regex("\\b([A-Za-z][A-Za-z0-9+.\\-]*)://(?:[^\\s/?#@\"'<>]*@)?([^\\s/?#\"'<>)\\]]+)([/?#][^\\s\"'<>]*)?")

    private val BEARER =
        Regex("(\\b[Bb]earer\\s+)[A-Za-z0-9._~+/=\\-]{8,}")

    private val API_KEY_HEADER =
        Regex("((?i:x-api-key|api[_-]?key)[\"']?\\s*[:=]\\s*[\"']?)[A-Za-z0-9._\\-]{8,}")

    private val SECRET_KEY =
        Regex("\\bsk-[A-Za-z0-9_\\-]{16,}")

    private val GOOGLE_KEY =
        Regex("\\bAIza[0-9A-Za-z_\\-]{30,}") // .{30,} — a floor, never a ceiling

    private val GOOGLE_AUTH_KEY =
        Regex("\\bAQ\\.[0-9A-Za-z_\\-]{20,}")

    private val EMAIL =
        Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")

    private val DOI =
        Regex("\\b10\\.\\d{4,9}/[^\\s\"'<>]+")

    /** A document file name (pdf, epub, doc, docx, bib, ris) standing on its own. */
    private val BARE_FILE =
        Regex("(?<![<\\p{L}\\p{N}_])[^\\s/\\\\\"'“”「」<>]*[\\p{L}\\p{N}][^\\s/\\\\\"'“”「」<>]*\\.(?i:(pdf|epub|docx?|bib|ris))\\b")

    private val QUOTED =
        Regex("\"[^\"\\n]{2,}\"|“[^”\\n]{2,}”|「[^」\\n]{2,}」")
}
