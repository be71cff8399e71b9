package com.fenratix.studylock.core

/**
 * The platform-free URL rule logic of StudyLock. This file has no Android imports.
 */
object Rules {

    // ---- Wildcard match ----
    // "*" matches any run of characters (also none); every other character must match exactly.
    fun glob(p: String, s: String): Boolean {
        var pi = 0; var si = 0; var star = -1; var mark = 0
        while (si < s.length) {
            if (pi < p.length && p[pi] == s[si]) { pi++; si++ }
            else if (pi < p.length && p[pi] == '*') { star = pi; pi++; mark = si }
            else if (star >= 0) { pi = star + 1; mark++; si = mark }
            else return false
        }
        while (pi < p.length && p[pi] == '*') pi++
        return pi == p.length
    }

    // ---- New-tab home-page detection ----
    // URL prefixes treated as the browser's own new-tab / start page.
    val newTabPrefixes: List<String> = listOf(
        "edge://newtab",
        "chrome://newtab",
        "brave://newtab",
        "vivaldi://newtab",
        "chrome://vivaldi-webui/startpage",
        "chrome-search://",
        "favorites://",
        "topsites://",
        "about:newtab",
        "about:home",
        "about:privatebrowsing",
        "opera://startpage",
        "vivaldi://startpage",
        "chrome-native://newtab",
        "internet-native://newtab",
    )

    fun isNewTabPage(url: String): Boolean {
        val u = url.lowercase()
        return newTabPrefixes.any { u.startsWith(it) }
    }

    // ---- Allow-list match: the rule that allows `raw`, "" for pages that are always allowed, or null. ----
    fun allowingRule(raw: String, rules: List<String>): String? {
        val t = raw.lowercase()
        if (t.isEmpty() || t.startsWith("about:blank") || t.startsWith("file:") || t.startsWith("about:downloads")) return ""
        for (b in listOf("edge", "chrome", "brave", "vivaldi", "opera")) if (t.startsWith("$b://downloads")) return ""

        val u = UrlParts.parse(raw) ?: return null           // unparseable: never allow
        val hostRaw = u.host ?: return null                  // no host: never allow
        val scheme = u.scheme.lowercase()
        if (scheme != "http" && scheme != "https") return null

        var host = hostRaw.lowercase()
        if (host.startsWith("www.")) host = host.substring(4)

        // Normalized URL string for wildcard rules: host + path + query, no scheme.
        var url = host + u.encodedPath
        if (u.encodedQuery != null) url += "?" + u.encodedQuery
        url = url.lowercase()
        val desktopUrl = if (host.startsWith("m.")) url.substring(2) else null

        for (entry in rules) {
            var p = entry.lowercase().trim()
            for (pre in rulePrefixes) if (p.startsWith(pre)) p = p.substring(pre.length)
            if (p.isEmpty()) continue
            if (p.contains('/') || p.contains('*')) {        // has a path or a wildcard -> glob
                if (!p.endsWith('*')) p += "*"
                if (glob(p, url) || (desktopUrl != null && glob(p, desktopUrl))) return entry
            } else {                                         // bare domain -> host match
                if (host == p || host.endsWith(".$p")) return entry
            }
        }
        return null
    }

    // ---- Short label for a URL: its host, or the new-tab page ----
    fun hostLabel(raw: String): String {
        if (isNewTabPage(raw) || raw.isEmpty()) return "The new-tab page"
        val h = UrlParts.parse(raw)?.host
        if (h == null || h.isEmpty()) return raw.split('/')[0]
        return if (h.startsWith("www.")) h.substring(4) else h
    }

    fun htmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ---- YouTube link -> glob rule ----
    // Turns a YouTube link into an allow rule for its video, playlist or channel;
    // null when the link has none of the recognized shapes.
    fun youtubeRule(link: String): String? {
        var s = link.trim()
        if (!s.contains("://")) s = "https://" + s     // tolerate a link without a scheme
        val u = UrlParts.parse(s) ?: return null
        var host = u.host?.lowercase() ?: return null
        for (p in listOf("www.", "m.")) if (host.startsWith(p)) host = host.substring(p.length)
        val qp = u.queryItems()
        if (host == "youtu.be") {
            val id = u.path.trim('/')
            return if (id.isEmpty()) null else "youtube.com/watch?v=$id*"
        }
        if (host != "youtube.com") return null
        qp["list"]?.let { return "youtube.com/*list=$it*" }     // a playlist
        qp["v"]?.let { return "youtube.com/watch?v=$it*" }
        val seg = u.path.split('/').filter { it.isNotEmpty() }
        if (seg.isNotEmpty() && seg[0].startsWith("@")) return "youtube.com/${seg[0]}*"
        if (seg.size >= 2 && (seg[0] == "channel" || seg[0] == "c")) return "youtube.com/${seg[0]}/${seg[1]}*"
        return null
    }

    // Channel handles (@name) and channel ids named by youtube.com rules.
    fun allowedChannels(rules: List<String>): Set<String> {
        val out = LinkedHashSet<String>()
        for (entry in rules) {
            var p = entry.lowercase().trim()
            for (pre in rulePrefixes) if (p.startsWith(pre)) p = p.substring(pre.length)
            if (p.startsWith("youtube.com/")) {
                val seg = p.substring("youtube.com/".length).split('/').filter { it.isNotEmpty() }.map { it.trim('*') }
                if (seg.isNotEmpty() && seg[0].startsWith("@") && seg[0].length > 1) out.add(seg[0])
                if (seg.size >= 2 && seg[0] == "channel" && seg[1].isNotEmpty()) out.add(seg[1])
            }
        }
        return out
    }

    // True for a YouTube watch page.
    fun isYouTubeWatch(url: String): Boolean {
        val u = UrlParts.parse(url) ?: return false
        var host = u.host?.lowercase() ?: return false
        for (p in listOf("www.", "m.")) if (host.startsWith(p)) host = host.substring(p.length)
        return host == "youtube.com" && u.path == "/watch"
    }

    // ---- Omnibox text -> navigable URL ----
    //  - "C:\path" / "C:/path" (any drive letter)        -> file:///C:/path
    //  - "\\server\share" (UNC)                        -> file://server/share
    //  - contains "://" or starts with a bare scheme     -> unchanged
    //  - anything else without a space                 -> https:// prepended
    //  - contains a space                              -> unchanged
    fun addressToUrl(text: String?): String {
        val t = (text ?: "").trim()
        if (t.isEmpty()) return ""
        if (t.length >= 3 && t[0].let { it in 'a'..'z' || it in 'A'..'Z' } && t[1] == ':' && (t[2] == '/' || t[2] == '\\'))
            return "file:///" + t.replace('\\', '/')        // drive letter path
        if (t.startsWith("\\\\")) return "file:" + t.replace('\\', '/')  // UNC
        if (!t.contains("://")) {
            val l = t.lowercase()
            if (!bareSchemes.any { l.startsWith(it) } && !t.contains(' ')) return "https://" + t
        }
        return t
    }

    private val rulePrefixes = listOf("https://", "http://", "www.")

    // "scheme:" forms addressToUrl must leave untouched.
    private val bareSchemes = listOf("about:", "file:", "data:", "javascript:", "view-source:",
        "mailto:", "blob:", "content:", "intent:")
}
