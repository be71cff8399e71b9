package com.fenratix.lockkit

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Formats local date-times as ISO-8601 UTC strings with a trailing Z,
 *  and parses such strings back into local time in a given zone. */
object Iso {
    private val utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    /**
     * Nanoseconds are dropped because the pattern has no fraction of a second.
     */
    fun format(local: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String =
        utc.format(local.atZone(zone).withNano(0).toInstant())

    fun parse(s: String?, zone: ZoneId = ZoneId.systemDefault()): LocalDateTime? {
        // Null, empty and blank input all give null.
        val t = s?.trim().orEmpty(); if (t.isEmpty()) return null
        return try {
            // OffsetDateTime accepts both a trailing Z and an explicit offset.
            OffsetDateTime.parse(t).atZoneSameInstant(zone).toLocalDateTime()
        } catch (_: Exception) {
            // A string with no offset is taken as local time as it stands, with no zone shift.
            try { LocalDateTime.parse(t) } catch (_: Exception) { null }
        }
    }
}
