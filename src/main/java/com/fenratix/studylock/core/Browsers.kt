/*
 * Identifies which supported browser a package belongs to, and maps browser ids from other
 * platforms onto Android packages. info scans the fixed supported list and matches either an
 * entry's main package or any of its channel variants. name builds a display label on top of info.
 * fromOtherPlatforms only translates identifiers and never consults the supported list, so its
 * result still has to go through info to be recognised.
 */
package com.fenratix.studylock.core

object Browsers {
    /**
     * find returns the first entry whose pkg or variants contains the id. No package appears in
     * two entries here, so each id resolves to exactly one browser.
     */
    val supported = listOf(
        BrowserInfo(
            "com.android.chrome",
            "Google Chrome",
            listOf("url_bar"),
            listOf("com.chrome.beta", "com.chrome.dev", "com.chrome.canary"),
        ),
        BrowserInfo(
            "com.microsoft.emmx",
            "Microsoft Edge",
            listOf("url_bar"),
            listOf("com.microsoft.emmx.beta", "com.microsoft.emmx.dev", "com.microsoft.emmx.canary"),
        ),
        BrowserInfo(
            "com.brave.browser",
            "Brave",
            listOf("url_bar"),
            listOf("com.brave.browser_beta", "com.brave.browser_nightly"),
        ),
        BrowserInfo(
            "com.sec.android.app.sbrowser",
            "Samsung Internet",
            listOf("location_bar_edit_text", "custom_tab_toolbar_url_bar_text"),
            listOf("com.sec.android.app.sbrowser.beta"),
        ),
        BrowserInfo(
            "org.mozilla.firefox",
            "Firefox",
            listOf("mozac_browser_toolbar_url_view", "mozac_browser_toolbar_edit_url_view", "url_bar_title"),
            listOf("org.mozilla.firefox_beta", "org.mozilla.fenix"),
        ),
    )

    /** Returns the BrowserInfo for any tracked package (including channel variants), else null. */
    fun info(pkg: String?): BrowserInfo? {
        // Null and empty ids stop here, so name shows "No browser" for them.
        if (pkg.isNullOrEmpty()) return null
        // Example: "com.chrome.beta" matches no entry's pkg but is in Chrome's variants, so
        // Chrome's entry is returned.
        return supported.find { it.pkg == pkg || pkg in it.variants }
    }

    /**
     * Unsupported packages fall back to the same label as null ones.
     */
    fun name(pkg: String?): String = info(pkg)?.name ?: "No browser"

    // Maps browser identifiers from other platforms (Windows executable names,
    // macOS bundle ids) to Android packages; unknown ids are returned unchanged.
    fun fromOtherPlatforms(id: String?): String? = when (id?.lowercase()) {
        "chrome.exe", "com.google.chrome" -> "com.android.chrome"
        "msedge.exe", "com.microsoft.edgemac" -> "com.microsoft.emmx"
        "brave.exe", "com.brave.browser" -> "com.brave.browser"
        "firefox.exe", "org.mozilla.firefox" -> "org.mozilla.firefox"
        // No Android package is mapped for these.
        "vivaldi.exe", "com.vivaldi.vivaldi",
        "opera.exe", "com.apple.safari" -> null
        "" -> ""
        else -> id
    }
}
