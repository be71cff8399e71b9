package com.fenratix.lockkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GuardianTest {
    @get:Rule val tmp = TemporaryFolder()

    private val secret = "12345678901234567890".toByteArray(Charsets.US_ASCII)

    @Test fun codesMatchRfc6238Vectors() {
        // RFC 6238 appendix B (SHA-1), last six of the eight digits.
        val vectors = mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471",
            1234567890L to "005924", 2000000000L to "279037")
        for ((t, code) in vectors) assertEquals("t=$t", code, Guardian.code(secret, t))
    }

    @Test fun matchesOneStepEitherSide() {
        val code = Guardian.code(secret, 59)                  // the step 30..59
        assertTrue(Guardian.matches(secret, code, 59_000))
        assertTrue(Guardian.matches(secret, code.chunked(3).joinToString(" "), 89_000))
        assertTrue(Guardian.matches(secret, code, 0))
        assertFalse(Guardian.matches(secret, code, 119_000))
        assertFalse(Guardian.matches(secret, code + "1", 59_000))
    }

    @Test fun verifyLocksOutAfterFiveWrongTries() {
        AppFiles.init("StudyLock", tmp.root)
        Guardian.save(secret)
        val t = 1_700_000_000_000L
        val right = Guardian.code(secret, t / 1000)
        repeat(5) { assertEquals(Guardian.Check.Wrong, Guardian.verify("12", t + it)) }
        assertEquals(Guardian.Check.TooManyTries, Guardian.verify(right, t + 10))
        // Five minutes after the first failures they no longer count.
        val later = t + 5 * 60 * 1000 + 10
        assertEquals(Guardian.Check.Ok, Guardian.verify(Guardian.code(secret, later / 1000), later))
    }

    @Test fun base32AndOtpauthUrl() {
        assertEquals("MZXW6YTBOI", Guardian.base32("foobar".toByteArray()))
        assertEquals("MY", Guardian.base32("f".toByteArray()))
        assertEquals(
            "otpauth://totp/Study%20Lock%3AGuardian?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Study%20Lock&digits=6&period=30",
            Guardian.otpauthUrl(secret, "Study Lock"),
        )
    }
}
