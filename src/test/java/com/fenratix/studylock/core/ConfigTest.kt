/*
 * Checks Config end to end: parse keeps defaults for missing keys, skips unknown ones and maps
 * browser names from other platforms to Android packages. applying builds a copy from a profile
 * and leaves the base alone. usableApps combines the allowed apps with the chosen browser, and
 * load falls back to defaults when the stored JSON is broken. The disk test roots AppFiles in a
 * per-test temporary folder, so saved files stay inside it.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConfigTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun parseIgnoresUnknownKeysAndMapsLegacyBrowsers() {
        val c = Config.parse("""{"courseURL":"https://c.example","browser":"chrome.exe","allowedSites":["a.com"],"futureKey":{"x":1}}""")
        assertEquals("com.android.chrome", c.browser)
        assertEquals(listOf("a.com"), c.allowedSites)
        assertEquals("https://c.example", c.courseURL)
        // Keys missing from the JSON keep their Config() defaults, here the session durations.
        assertEquals(Config().durationsMinutes, c.durationsMinutes)
        // No browser saved: the first allowed app that is a known browser becomes it.
        assertEquals("com.microsoft.emmx", Config.parse("""{"allowedApps":["com.notes","msedge.exe","com.android.chrome"]}""").browser)
        // A browser name with no Android mapping parses to null rather than being kept as written.
        assertNull(Config.parse("""{"browser":"com.apple.safari"}""").browser)
    }

    @Test fun applyingUsesTheProfileWithoutTouchingTheBase() {
        val physics = StudyProfile("p1", "Physics", listOf("phys.org"), listOf("com.phys"), "https://phys.example")
        val base = Config(profiles = listOf(physics))
        val c = base.applying("p1")
        assertEquals(listOf("phys.org"), c.allowedSites)
        assertEquals(listOf("com.phys"), c.allowedApps)
        assertEquals("https://phys.example", c.courseURL)
        assertEquals("Physics", c.profileName)
        assertEquals(Config().allowedSites, base.allowedSites)
        assertEquals("General", base.profileName)
        // assertSame shows that a null or unknown profile id returns the very same instance, not a
        // copy.
        assertSame(base, base.applying(null))
        assertSame(base, base.applying("gone"))
    }

    @Test fun usableAppsAreNonBrowserAppsPlusTheChosenBrowser() {
        val c = Config(browser = "com.android.chrome", allowedApps = listOf("com.notes", "com.brave.browser", "com.chrome.beta"))
        // Allowed apps that are browsers are dropped, even com.chrome.beta, a Chrome variant; the
        // chosen browser is then added in their place.
        assertEquals(setOf("com.notes", "com.android.chrome"), c.usableApps())
        // A browser package that isn't known is not added, so only the non-browser apps remain.
        assertEquals(setOf("com.notes"), c.copy(browser = "com.unknown").usableApps())
    }

    @Test fun damagedConfigLoadsDefaults() {
        AppFiles.init("StudyLock", tmp.root)
        // Truncated JSON must not make load throw; it yields a plain Config().
        AppFiles.writeText(Config.FILE, "{\"courseURL\": ")
        assertEquals(Config(), Config.load())
        // Saving after the damage overwrites the broken file, and the value round-trips.
        Config(roomCode = "ABC").save()
        assertEquals("ABC", Config.load().roomCode)
    }
}
