/*
 * Pins the text formats the app shows and stores. It covers how minutes and seconds round for
 * display, which week a date falls in for a locale, and how ISO timestamps are written in UTC and
 * read back in a zone. It also checks how browser packages and names from other platforms resolve,
 * and that Session and Prefs files round-trip or read as empty when damaged.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.Iso
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Fmt, Day, Iso, Browsers, and the session and prefs files they store. */
class FormatsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun durationsRoundAsShown() {
        // 59.6 minutes rounds to 60 and is shown as whole hours, with no "0m" part.
        assertEquals("1h", Fmt.minutes(59.6))
        assertEquals("1h 30m", Fmt.minutes(90.0))
        // Remaining time rounds up below a minute (0.2 s is 1s) and by the minute (61 s is 2m),
        // yet 3690 s, which is 61.5 min, shows as 1h 1m.
        assertEquals("1s", Fmt.remaining(0.2))
        assertEquals("2m", Fmt.remaining(61.0))
        assertEquals("1h 1m", Fmt.remaining(3690.0))
        // Negative remaining time is clamped to 0s.
        assertEquals("0s", Fmt.remaining(-5.0))
        assertEquals("2.5", Fmt.number(2.5))
        assertEquals("3", Fmt.number(3.0))
    }

    @Test fun weeksFollowTheLocalesFirstDay() {
        val wednesday = LocalDateTime.of(2026, 12, 9, 15, 0)
        // 9 Dec 2026 is a Wednesday: the UK week starts Monday the 7th, the US week Sunday the
        // 6th, both at midnight.
        assertEquals(LocalDate.of(2026, 12, 7).atStartOfDay(), Day.week(wednesday, Locale.UK).first)
        assertEquals(LocalDate.of(2026, 12, 6).atStartOfDay(), Day.week(wednesday, Locale.US).first)
        assertEquals("2026-12-09", Day.key(wednesday))
        // Text that isn't a yyyy-MM-dd key parses to null.
        assertNull(Day.parse("9 Dec"))
        assertEquals("3:00 PM", Day.time(wednesday))
    }

    @Test fun isoTimesAreUtcAndReadBackInTheZone() {
        val tokyo = ZoneId.of("Asia/Tokyo")
        val local = LocalDateTime.of(2026, 12, 9, 9, 0, 5, 123)
        // Tokyo is UTC+9, so 09:00:05 local is 00:00:05Z, and the nanoseconds are dropped in the
        // output.
        assertEquals("2026-12-09T00:00:05Z", Iso.format(local, tokyo))
        assertEquals(local.withNano(0), Iso.parse("2026-12-09T00:00:05Z", tokyo))
        // A timestamp without an offset is taken as local time in the zone, unchanged.
        assertEquals(LocalDateTime.of(2026, 12, 9, 9, 0), Iso.parse("2026-12-09T09:00", tokyo))
        assertNull(Iso.parse(" "))
    }

    @Test fun browserVariantsFoldToTheirBrowser() {
        // A variant package resolves to the main browser's info.
        assertEquals("com.android.chrome", Browsers.info("com.chrome.beta")?.pkg)
        assertNull(Browsers.info(""))
        assertEquals("No browser", Browsers.name("com.unknown"))
        assertNull(Browsers.fromOtherPlatforms("opera.exe"))
        // Names from other platforms match regardless of case; names with no mapping give null.
        assertEquals("com.microsoft.emmx", Browsers.fromOtherPlatforms("MSEdge.exe"))
    }

    @Test fun sessionAndPrefsSurviveARestartAndADamagedFileReadsAsNone() {
        AppFiles.init("StudyLock", tmp.root)
        val start = LocalDateTime.of(2026, 12, 9, 10, 0)
        val session = Session(start, start.plusMinutes(50), 50.0, Config(browser = "chrome.exe"), blockedTabs = 2)
        Session.save(session)
        // The stored config's browser comes back mapped to its Android package, so the loaded
        // session equals a copy with that package.
        assertEquals(session.copy(config = Config(browser = "com.android.chrome")), Session.load())
        Session.save(null)
        assertNull(Session.load())

        Prefs(lastMinutes = 25.0, pendingStart = PendingStart(start, 50.0)).save()
        assertEquals(PendingStart(start, 50.0), Prefs.load().pendingStart)

        // A session file with unparseable dates reads as no session at all.
        AppFiles.writeText(Session.FILE, """{"start":"not a date","end":"x","minutes":1}""")
        assertNull(Session.load())
        AppFiles.writeText(Prefs.FILE, "{")
        assertEquals(Prefs(), Prefs.load())
    }
}
