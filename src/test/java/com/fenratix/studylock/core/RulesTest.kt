/*
 * Pins the URL rules the browser lock uses. It checks which allow-list entry permits a page and
 * how entries match domains, paths and wildcards, and which addresses count as new-tab pages. It
 * also covers how typed text becomes a URL, how hosts are labelled, and how YouTube links become
 * rules and channel ids. allowingRule returns the matching entry as written, or null when nothing
 * allows the page.
 */
package com.fenratix.studylock.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun allowListMatchesDomainsPathsAndWildcards() {
        val rules = listOf(" Example.com ", "docs.google.com/document/*", "https://www.khanacademy.org/math", "*.edu/course*")
        // Bare domain: itself, subdomains and www., but not a look-alike; http and https only.
        assertEquals(" Example.com ", Rules.allowingRule("https://example.com/x", rules))
        assertEquals(" Example.com ", Rules.allowingRule("http://cdn.example.com", rules))
        assertEquals(" Example.com ", Rules.allowingRule("https://WWW.example.com:443/", rules))
        // notexample.com ends in example.com but isn't a subdomain of it, so it is refused.
        assertNull(Rules.allowingRule("https://notexample.com", rules))
        assertNull(Rules.allowingRule("ftp://example.com/", rules))
        assertNull(Rules.allowingRule("mailto:me@example.com", rules))
        // Paths: prefix match after scheme/www. are dropped from the rule; m. is dropped from the page.
        assertEquals("docs.google.com/document/*", Rules.allowingRule("https://docs.google.com/document/d/1", rules))
        // The path before the * must be a prefix; /spreadsheets doesn't start with /document/.
        assertNull(Rules.allowingRule("https://docs.google.com/spreadsheets/d/1", rules))
        assertEquals("https://www.khanacademy.org/math", Rules.allowingRule("https://www.khanacademy.org/math/algebra", rules))
        assertEquals("https://www.khanacademy.org/math", Rules.allowingRule("https://m.khanacademy.org/math", rules))
        // The rule's path /math is required, so another path on the same site is refused.
        assertNull(Rules.allowingRule("https://khanacademy.org/science", rules))
        // A leading * stands for any subdomain and a trailing * for any continuation of the path.
        assertEquals("*.edu/course*", Rules.allowingRule("https://cs.mit.edu/course/6", rules))
        // Pages that are always allowed give "".
        for (page in listOf("", "about:blank", "file:///sdcard/a.pdf", "chrome://downloads", "about:downloads"))
            // With an empty rule list these local and browser-internal pages still pass.
            assertEquals(page, "", Rules.allowingRule(page, emptyList()))
    }

    @Test fun newTabPages() {
        // Scheme matching ignores case, as About:Home shows.
        for (u in listOf("chrome://newtab/", "About:Home", "chrome-native://newtab/", "edge://newtab"))
            assertTrue(u, Rules.isNewTabPage(u))
        assertFalse(Rules.isNewTabPage("https://example.com/"))
        assertFalse(Rules.isNewTabPage(""))
    }

    @Test fun addressToUrl() {
        assertEquals("https://example.com/a", Rules.addressToUrl(" example.com/a "))
        assertEquals("file:///C:/docs/a.pdf", Rules.addressToUrl("C:\\docs\\a.pdf"))
        assertEquals("file://server/share", Rules.addressToUrl("\\\\server\\share"))
        // Text that already has a scheme, or contains a space, is returned unchanged.
        for (same in listOf("http://x.org", "about:blank", "two words"))
            assertEquals(same, Rules.addressToUrl(same))
        assertEquals("", Rules.addressToUrl(null))
    }

    @Test fun hostLabel() {
        assertEquals("example.com", Rules.hostLabel("https://www.example.com/page"))
        assertEquals("m.example.com", Rules.hostLabel("https://m.example.com"))
        assertEquals("The new-tab page", Rules.hostLabel("chrome://newtab/"))
        assertEquals("The new-tab page", Rules.hostLabel(""))
        assertEquals("example.com", Rules.hostLabel("example.com/page"))
    }

    @Test fun youtubeRulesRoundTripToChannels() {
        val links = mapOf(
            "https://www.youtube.com/@SomeTeacher/videos" to "youtube.com/@SomeTeacher*",
            "youtube.com/channel/UCx123" to "youtube.com/channel/UCx123*",
            "https://youtube.com/c/OldName" to "youtube.com/c/OldName*",
            "https://m.youtube.com/watch?v=abc&t=5" to "youtube.com/watch?v=abc*",
            "https://www.youtube.com/playlist?list=PL1" to "youtube.com/*list=PL1*",
            "https://youtu.be/xyz?si=1" to "youtube.com/watch?v=xyz*",
        )
        // Each rule ends in * so later pages under it match. Extra query items such as t and si
        // are dropped, youtu.be maps to watch?v=, and a playlist keeps only list=.
        for ((link, rule) in links) assertEquals(link, rule, Rules.youtubeRule(link))
        // Links naming no channel, video or playlist give null, as do non-YouTube hosts.
        assertNull(Rules.youtubeRule("https://www.youtube.com/"))
        assertNull(Rules.youtubeRule("https://example.com/watch?v=abc"))
        assertNull(Rules.youtubeRule("https://youtu.be/"))
        // Rules are lower-cased, so channel ids come back lower case.
        assertEquals(setOf("@someteacher", "ucx123"), Rules.allowedChannels(links.values + "docs.google.com"))
        // The rules the links became allow what they name.
        val rules = links.values.toList()
        assertEquals("youtube.com/watch?v=abc*", Rules.allowingRule("https://www.youtube.com/watch?v=abc&t=9", rules))
        // The *list=PL1* rule lets any video play inside that playlist, whatever its v.
        assertEquals("youtube.com/*list=PL1*", Rules.allowingRule("https://m.youtube.com/watch?v=q&list=PL1", rules))
        // A different video with no allowed playlist matches no rule.
        assertNull(Rules.allowingRule("https://www.youtube.com/watch?v=other", rules))
    }

    @Test fun isYouTubeWatch() {
        assertTrue(Rules.isYouTubeWatch("https://m.youtube.com/watch?v=1"))
        // The /watch path counts with or without a v parameter, but only on a YouTube host.
        assertTrue(Rules.isYouTubeWatch("https://www.youtube.com/watch"))
        assertFalse(Rules.isYouTubeWatch("https://www.youtube.com/@x"))
        assertFalse(Rules.isYouTubeWatch("https://example.com/watch?v=1"))
    }

    @Test fun htmlEscape() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;Q&amp;A&lt;/a&gt;", Rules.htmlEscape("<a href=\"x\">Q&A</a>"))
    }
}
