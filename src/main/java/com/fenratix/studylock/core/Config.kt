package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.lockJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Config — the settings file the app saves to disk and loads on launch.
 */
@Serializable
data class Config(
    var courseURL: String = "",
    var browser: String? = null,                                 // chosen browser's app id
    var allowedSites: List<String> = listOf("claude.ai", "docs.google.com", "accounts.google.com"),
    var allowedApps: List<String> = listOf(),                    // extra allowed apps
    var quitApps: List<String> = listOf(),                       // extra apps to close during a session
    var durationsMinutes: List<Double> = listOf(25.0, 50.0, 90.0, 120.0, 180.0),
    var newTabGraceSeconds: Double = 15.0,                       // seconds a fresh tab may show ANY site
    var showDuas: Boolean = true,                                // show dua/reminders during sessions
    var waterReminderMinutes: Double = 15.0,                     // "drink water" nudge interval
    var profileName: String = "General",
    var profiles: List<StudyProfile> = listOf(),
    var youtubeFocus: Boolean = true,
    var focusSync: Boolean = false,
    var hotkey: Boolean = true,                                  // global start/stop hotkey
    var schedules: List<ScheduledSession> = listOf(),
    var roomCode: String = "",                                   // study room code
    var roomName: String = "",                                   // your display name in the room
    var silenceDuringSession: Boolean = true,
) {
    /**
     * Round-trips through JSON so the copy shares no lists with this instance, and the copy is
     * normalized again by parse.
     */
    fun clone(): Config = parse(toJson())

    fun toJson(): String = lockJson.encodeToString(serializer(), this)

    fun save() { AppFiles.writeText(FILE, toJson()) }

    /** Clean up legacy values after decoding:
     *   1) a saved browser id is mapped from other platforms; 2) no browser but allowedApps
     *      holds a known browser (after mapping) — take the first such one as the browser. */
    fun normalized(): Config {
        apply {
            val saved = browser
            if (saved == null) {
                // With no saved browser, the first allowed app that maps to a known browser
                // becomes the browser; if none matches, browser stays null.
                browser = allowedApps.firstNotNullOfOrNull { app ->
                    Browsers.fromOtherPlatforms(app)?.takeIf { Browsers.info(it) != null }
                }
            } else {
                // A saved id is always passed through the mapping, even if it is already native;
                // whatever it returns, including null, replaces it.
                browser = Browsers.fromOtherPlatforms(saved)
            }
        }
        return this
    }

    companion object {
        const val FILE = "config.json"
        val exists: Boolean get() = AppFiles.exists(FILE)

        fun parse(json: String): Config = lockJson.decodeFromString<Config>(json).normalized()

        fun load(): Config {
            // A missing file yields defaults silently; a file that fails to decode is logged and
            // also falls back to defaults, so load never throws.
            val text = AppFiles.readText(FILE) ?: return Config()
            return try {
                parse(text)
            } catch (e: Exception) {
                AppLog.write("couldn't read config.json: ${e.message}")
                Config()
            }
        }
    }

    // Computed helpers
    val browserName: String get() = Browsers.name(browser)

    /** A copy of `this` with a profile's subjects + course applied. */
    fun applying(profileId: String?): Config = when (profileId) {
        null -> this
        else -> {
            val p = profiles.firstOrNull { it.id == profileId }
            // The profile's lists are copied with toList() so later edits to the copy's lists
            // never alias the stored profile; a missing profile id returns this unchanged, not a
            // copy.
            if (p == null) this else clone().apply {
                allowedSites = p.allowedSites.toList()
                allowedApps = p.allowedApps.toList()
                courseURL = p.courseURL
                profileName = p.name
            }
        }
    }

    /**
     * The null id stands for the base settings, listed first under the current profileName.
     */
    val allSubjects: List<Pair<String?, String>>
        get() = listOf(null to profileName) + profiles.map { it.id to it.name }

    /** Allowed non-browser apps + the chosen browser. */
    fun usableApps(): Set<String> =
        allowedApps.filter { Browsers.info(it) == null }.toMutableSet().apply {
            // The browser is added only when Browsers knows it, so the !! cannot fail here; other
            // browser ids in allowedApps were filtered out above.
            if (Browsers.info(browser) != null) add(browser!!)
        }
}
