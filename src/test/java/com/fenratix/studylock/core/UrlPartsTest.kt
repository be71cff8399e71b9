/*
 * Checks UrlParts parsing and escaping. Scheme and host keep their case, user info, port and
 * fragment are dropped, and path and query come both raw and decoded. Text without a valid scheme,
 * or null, parses to null.
 */
package com.fenratix.studylock.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlPartsTest {
    @Test fun parse() {
        val u = UrlParts.parse(" HTTPS://user:pw@Example.com:8443/a%20b/c?x=1&y=%C3%A9#frag ")!!
        assertEquals(UrlParts("HTTPS", "Example.com", "/a%20b/c", "x=1&y=%C3%A9", "/a b/c", "x=1&y=%C3%A9"), u)
        val q = UrlParts.parse("https://example.com?q=1")!!
        assertEquals("example.com", q.host)
        assertEquals("", q.path)
        assertEquals("q=1", q.query)
        // IPv6 hosts keep their brackets and lose the port.
        assertEquals("[::1]", UrlParts.parse("http://[::1]:8080/x")!!.host)
        val noAuthority = UrlParts.parse("about:blank")!!
        assertNull(noAuthority.host)
        // Without // there is no host, and what follows the colon becomes the path.
        assertEquals("blank", noAuthority.path)
        assertNull(UrlParts.parse("example.com"))
        // A scheme must start with a letter.
        assertNull(UrlParts.parse("1http://x"))
        assertNull(UrlParts.parse(null))
    }

    @Test fun encodeAndDecode() {
        assertEquals("a%20b/%C3%A9%22%3C%3E%60", UrlParts.encode("a b/é\"<>`"))
        assertEquals("/%E2%9C%93", UrlParts.parse("https://x.org/✓")!!.encodedPath)
        assertEquals("é x/", UrlParts.decode("%c3%a9%20x%2F"))
        // Malformed or incomplete escapes stay as text instead of failing.
        assertEquals("100% sure %zz", UrlParts.decode("100% sure %zz"))
    }

    @Test fun queryItems() {
        val items = UrlParts.parse("https://x.com/p?a=1&b=two%20words&a=2&flag&c=")!!.queryItems()
        // For repeated keys the first value wins; a key without = is dropped, and c= gives an
        // empty value.
        assertEquals(mapOf("a" to "1", "b" to "two words", "c" to ""), items)
        assertEquals(emptyMap<String, String>(), UrlParts.parse("https://x.com/p")!!.queryItems())
    }
}
