package com.fenratix.lockkit

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * GUARDIAN: a two-factor check using a 6-digit code from an authenticator app.
 *
 * RFC 6238 time-based one-time passwords (HMAC-SHA1, 6 digits, 30-second
 * steps) with the "otpauth://" pairing URI, done with javax.crypto. The
 * 6-digit code rolls over every 30 seconds; codes from the current step plus
 * one step earlier and one step later are accepted.
 */
object Guardian {
    private const val FILE = ".guardian"
    enum class Check { Ok, Wrong, TooManyTries }

    /**
     * Any unreadable file or bad Base64 yields null, so a damaged secret reads the same as none
     * being set.
     */
    fun getSecret(): ByteArray? = try {
        AppFiles.readText(FILE)?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { Base64.getDecoder().decode(it) }
    } catch (_: Exception) { null }

    fun isSet(): Boolean = getSecret() != null
    /**
     * 20 random bytes matches the HMAC-SHA1 output size and encodes to exactly 32 base32
     * characters.
     */
    fun newSecret(): ByteArray = ByteArray(20).also { SecureRandom().nextBytes(it) }
    fun save(secret: ByteArray) =
        AppFiles.writeText(FILE, Base64.getEncoder().encodeToString(secret))
    fun remove() = AppFiles.delete(FILE)

    // RFC 4648 base32, no padding, 5 bits at a time
    private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    fun base32(data: ByteArray): String {
        var buffer = 0; var bits = 0; val sb = StringBuilder()
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF); bits += 8
            // Only the low bits of buffer are ever read, so the bits that spill past 32 do no
            // harm.
            while (bits >= 5) { sb.append(ALPHA[(buffer shr (bits - 5)) and 31]); bits -= 5 }
        }
        // Leftover bits are shifted up and zero-filled; e.g. 1 byte gives 8 bits, so 2 characters.
        if (bits > 0) sb.append(ALPHA[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    /** The 6-digit code for [secret] at [unixSeconds] (30s window). */
    fun code(secret: ByteArray, unixSeconds: Long): String {
        // floorDiv keeps negative times on the earlier step instead of rounding toward zero.
        val counter = Math.floorDiv(unixSeconds, 30L)
        // The step counter becomes 8 big-endian bytes, high byte first.
        val msg = ByteArray(8) { i -> (counter ushr (8 * (7 - i))).toByte() }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val hash = mac.doFinal(msg)
        // The low 4 bits of the last byte pick an offset of 0..15, so offset + 3 stays inside the
        // 20-byte hash.
        val offset = hash[hash.size - 1].toInt() and 0xF
        // Masking the top byte with 0x7F keeps the 31-bit value non-negative.
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)
        // Leading zeros are kept, e.g. 42 becomes "000042".
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    /** True if [input] matches the current window +/- one step. */
    fun matches(secret: ByteArray, input: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Spaces and dashes are dropped, so "123 456" is checked as "123456".
        val clean = input.filter { it.isDigit() }
        val nowSec = nowMillis / 1000
        // Checking one step either side allows about 30 seconds of clock drift.
        for (delta in longArrayOf(-30, 0, 30)) {
            if (clean.length == 6 && code(secret, nowSec + delta) == clean) return true
        }
        return false
    }

    private val failures = mutableListOf<Long>()

    /** Ok / Wrong / TooManyTries, with lockout after 5 failures in 5 minutes. */
    @Synchronized
    fun verify(input: String, nowMillis: Long = System.currentTimeMillis()): Check {
        // Failures older than 5 minutes are dropped before counting.
        failures.removeAll { nowMillis - it >= 5 * 60 * 1000 }
        // While locked out, the code is not checked and no further failure is recorded.
        if (failures.size >= 5) return Check.TooManyTries
        val secret = getSecret()
        // A missing secret counts as a failed try; a success clears the whole failure history.
        return if (secret != null && matches(secret, input, nowMillis)) { failures.clear(); Check.Ok }
        else { failures.add(nowMillis); Check.Wrong }
    }

    /** otpauth://totp URI for scanning into an authenticator app. */
    fun otpauthUrl(secret: ByteArray, appName: String = AppFiles.name): String {
        val label = escape("$appName:Guardian")
        return "otpauth://totp/$label?secret=${base32(secret)}&issuer=${escape(appName)}&digits=6&period=30"
    }

    /**
     * Each UTF-8 byte outside the unreserved set becomes %XX, e.g. a space becomes %20.
     */
    private fun escape(s: String): String = buildString {
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '.' || ch == '_' || ch == '~') append(ch)
            else { append('%'); append("%02X".format(c)) }
        }
    }
}
