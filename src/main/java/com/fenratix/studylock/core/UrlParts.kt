/*
 * Splits an absolute URL string into scheme, host, path and query, and keeps both a re-encoded and
 * a percent-decoded form of the path. parse removes the fragment, credentials and port, then runs
 * the raw path through encode and decode. The query is stored undecoded and is only decoded piece
 * by piece when queryItems turns it into name/value pairs.
 */
package com.fenratix.studylock.core

import java.io.ByteArrayOutputStream

/**
 * Parses the `scheme://[authority]path[?query]` shape of absolute URLs.
 * Fragments are dropped. The path is percent-decoded and the query is kept
 * as written; the encoded fields percent-encode characters outside printable
 * ASCII as well as `"`, `<`, `>` and the backtick.
 */
data class UrlParts(
    val scheme: String,
    val host: String?,
    val encodedPath: String,
    val encodedQuery: String?,
    val path: String,
    val query: String?,
) {
    /**
     * Splits the stored query on '&' and decodes each name and value. Pieces without '=' are
     * skipped, and the first value for a repeated name wins, so "a=1&b&a=2" gives {a=1}. Insertion
     * order is kept, and '+' is not turned into a space.
     */
    fun queryItems(): Map<String, String> {
        val source = query ?: return emptyMap()
        val values = linkedMapOf<String, String>()
        for (part in source.split('&')) {
            val separator = part.indexOf('=')
            if (separator < 0) continue
            val name = decode(part.substring(0, separator))
            if (!values.containsKey(name)) {
                values[name] = decode(part.substring(separator + 1))
            }
        }
        return values
    }

    companion object {
        fun parse(raw: String?): UrlParts? {
            // A null input becomes an empty string, which then fails the colon check and yields
            // null.
            val value = (raw ?: "").trim()
            val separator = value.indexOf(':')
            // No colon, or a colon at index 0 (an empty scheme), means the text is not treated as
            // an absolute URL.
            if (separator <= 0) return null
            val scheme = value.substring(0, separator)
            // The scheme must start with a letter and may contain only letters, digits, '+', '-'
            // or '.'.
            if (!isAsciiLetter(scheme.first()) || scheme.any { !isAsciiLetter(it) && !isAsciiDigit(it) && it != '+' && it != '-' && it != '.' }) return null

            var remainder = value.substring(separator + 1)
            val fragmentIndex = remainder.indexOf('#')
            if (fragmentIndex >= 0) remainder = remainder.substring(0, fragmentIndex)

            var host: String? = null
            var path = ""
            // Only an authority after "//" sets host, so "mailto:x" keeps host null and uses the
            // whole remainder as the path.
            if (remainder.startsWith("//")) {
                val authorityAndPath = remainder.substring(2)
                var authority = authorityAndPath
                val pathIndex = authorityAndPath.indexOfAny(charArrayOf('/', '?'))
                if (pathIndex >= 0) {
                    authority = authorityAndPath.substring(0, pathIndex)
                    path = authorityAndPath.substring(pathIndex)
                }
                val credentialIndex = authority.lastIndexOf('@')
                if (credentialIndex >= 0) authority = authority.substring(credentialIndex + 1)
                if (authority.startsWith("[")) {
                    val end = authority.indexOf(']')
                    if (end > 0) authority = authority.substring(0, end + 1)
                } else {
                    val port = authority.lastIndexOf(':')
                    if (port >= 0) authority = authority.substring(0, port)
                }
                host = authority
                remainder = path
            }

            // By this point remainder holds only the path and query, because the authority has
            // already been removed.
            val queryIndex = remainder.indexOf('?')
            val encodedPath: String
            val encodedQuery: String?
            if (queryIndex < 0) {
                encodedPath = remainder
                encodedQuery = null
            } else {
                encodedPath = remainder.substring(0, queryIndex)
                encodedQuery = remainder.substring(queryIndex + 1)
            }

            // encodedPath re-encodes the raw path, and '%' is an allowed character, so existing
            // escapes stay as written. For example, "/a%20b c" gives encodedPath "/a%20b%20c" and
            // path "/a b c".
            return UrlParts(
                scheme = scheme,
                host = host,
                encodedPath = encode(encodedPath),
                encodedQuery = encodedQuery?.let(::encode),
                path = decode(encodedPath),
                query = encodedQuery,
            )
        }

        private fun isAsciiLetter(value: Char): Boolean = value in 'a'..'z' || value in 'A'..'Z'
        private fun isAsciiDigit(value: Char): Boolean = value in '0'..'9'

        fun encode(value: String): String {
            val out = StringBuilder()
            var index = 0
            while (index < value.length) {
                val code = value.codePointAt(index)
                index += Character.charCount(code)
                // A code point outside the allowed set is written as its UTF-8 bytes, each as an
                // uppercase %XX escape, so 'é' becomes "%C3%A9".
                val allowed = code > 0x20 && code < 0x7F && code != 0x22 && code != 0x3C && code != 0x3E && code != 0x60
                if (allowed) {
                    out.append(code.toChar())
                } else {
                    String(Character.toChars(code)).toByteArray(Charsets.UTF_8).forEach {
                        out.append('%').append("%02X".format(it.toInt() and 0xFF))
                    }
                }
            }
            return out.toString()
        }

        fun decode(raw: String): String {
            // Without any '%', the input is returned unchanged.
            if (!raw.contains('%')) return raw
            val out = ByteArrayOutputStream()
            var index = 0
            while (index < raw.length) {
                val ch = raw[index]
                // Escaped bytes are collected raw and only read as UTF-8 at the end, so "%C3%A9"
                // joins into one 'é'. A '%' not followed by two characters that parse as hex is
                // written literally.
                if (ch == '%' && index + 2 < raw.length) {
                    val hex = raw.substring(index + 1, index + 3)
                    val byte = hex.toIntOrNull(16)
                    if (byte != null) {
                        out.write(byte)
                        index += 3
                        continue
                    }
                }
                out.write(ch.toString().toByteArray(Charsets.UTF_8))
                index++
            }
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
