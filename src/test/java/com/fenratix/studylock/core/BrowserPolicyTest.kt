/*
 * Exercises BrowserPolicy.decide, which takes the tabs seen, the Config, the time and a callback
 * for course visits, and returns actions for each tab. One policy keeps counts and timers per tab
 * between calls, so each test calls at() with seconds after t0 in increasing order. Two sites are
 * allowed, and a new tab has a 15 s grace period.
 */
package com.fenratix.studylock.core

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class BrowserPolicyTest {
    private val cfg = Config(allowedSites = listOf("course.example.com", "docs.google.com"), newTabGraceSeconds = 15.0)
    private val t0 = LocalDateTime.of(2024, 3, 6, 10, 0)
    private val policy = BrowserPolicy()

    /**
     * Turns seconds into a time after t0; seen receives the addresses counted as course visits.
     */
    private fun at(sec: Long, vararg tabs: TabView, seen: (String) -> Unit = {}) =
        policy.decide(tabs.toList(), cfg, t0.plusSeconds(sec), seen)

    /**
     * The TabView fields are the id, the address, whether it is being edited, and whether the
     * window is large.
     */
    private fun tab(address: String?, editing: Boolean = false, id: String = "1", large: Boolean = true) =
        TabView(id, address, editing, large)

    private fun redirect(label: String, id: String = "1") = listOf(TabAction(id, TabActionKind.Redirect, label))
    private fun minimize(label: String, id: String = "1") = listOf(TabAction(id, TabActionKind.Minimize, label))

    @Test fun offLimitsTabIsRedirectedTwiceThenMinimized() {
        val bad = tab("https://www.bad.com/x")
        assertEquals(redirect("bad.com"), at(0, bad))
        assertEquals(emptyList<TabAction>(), at(1, bad))       // acted on less than 2 s ago
        assertEquals(redirect("bad.com"), at(3, bad))
        // At 6 s the tab has had two redirects, so the third action is to minimize.
        assertEquals(minimize("bad.com"), at(6, bad))
        // Tabs are counted apart: another tab starts at a redirect.
        assertEquals(redirect("other.org", "2"), at(9, bad, tab("other.org", id = "2")).filter { it.id == "2" })
        // An allowed page clears the count.
        assertEquals(emptyList<TabAction>(), at(12, tab("https://docs.google.com/d")))
        // After the allowed page, bad starts again at a redirect.
        assertEquals(redirect("bad.com"), at(15, bad))
    }

    @Test fun newTabIsLeftAloneForTheGracePeriod() {
        val newTab = tab("chrome://newtab/")
        assertEquals(emptyList<TabAction>(), at(0, newTab))
        assertEquals(emptyList<TabAction>(), at(14, newTab))
        // The grace ends at exactly 15 s: nothing at 14, a redirect labelled "The new-tab page" at
        // 15.
        assertEquals(redirect("The new-tab page"), at(15, newTab))
    }

    @Test fun editingIsJudgedOnTheLastAddressUntilGraceEnds() {
        assertEquals(emptyList<TabAction>(), at(0, tab("course.example.com/unit1")))
        // While editing, the tab is judged on its last committed address,
        // course.example.com/unit1, which is allowed.
        assertEquals(emptyList<TabAction>(), at(1, tab("bad.com", editing = true)))
        assertEquals(emptyList<TabAction>(), at(15, tab("bad.com", editing = true)))
        // At 16 s, 15 s have passed since editing began at 1 s, so the grace is over.
        assertEquals(redirect("bad.com"), at(16, tab("bad.com", editing = true)))
        // Typing in a tab with no committed address waits too.
        assertEquals(emptyList<TabAction>(), at(16, tab("bad.com", editing = true, id = "2")))
    }

    @Test fun largeWindowWithoutAddressBarIsMinimizedAfterFiveSeconds() {
        val large = tab(null)
        val small = tab(null, id = "2", large = false)
        assertEquals(emptyList<TabAction>(), at(0, large, small))
        assertEquals(emptyList<TabAction>(), at(4, large, small))
        // Only the large window is minimized, 5 s after it was first seen; the small one is left
        // alone.
        assertEquals(minimize("This browser window"), at(5, large, small))
        // The bar coming back restarts the clock.
        at(6, tab("course.example.com"))
        // The bar came back at 6 s, so at 7 s only 1 s has passed.
        assertEquals(emptyList<TabAction>(), at(7, large))
    }

    @Test fun onlyTheFirstAllowedSiteCountsAsACourseVisit() {
        val seen = mutableListOf<String>()
        at(0, tab("https://course.example.com/lesson"), tab("https://docs.google.com/x", id = "2"), seen = { seen.add(it) })
        // Both tabs are allowed, but only the first one's address reaches seen.
        assertEquals(listOf("https://course.example.com/lesson"), seen)
    }
}
