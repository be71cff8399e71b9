package com.fenratix.studylock.core

/**
 * The browser's stable package name, its display name, and its address bar view ids.
 */
data class BrowserInfo(
    val pkg: String,
    val name: String,
    val urlBarIds: List<String>,
    // Stable / Beta / Dev / Canary builds that can be in the foreground instead of 'pkg'
    val variants: List<String>,
)
