package com.fenratix.studylock.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale

/** Calendar-day keys, time labels and week ranges. */
object Day {
    /**
     * Locale.ROOT keeps day keys in ASCII digits whatever the device locale, so stored keys parse
     * back the same way.
     */
    private val keyFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
    /**
     * English locale fixes the AM/PM marker, e.g. 2:05 PM.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    fun key(d: LocalDate): String = d.format(keyFmt)
    fun key(d: LocalDateTime): String = key(d.toLocalDate())
    /**
     * Malformed keys return null and do not throw.
     */
    fun parse(key: String): LocalDate? =
        try { LocalDate.parse(key, keyFmt) } catch (e: Exception) { null }

    fun time(d: LocalDateTime): String = d.format(timeFmt)

    /** [start, end) of the week containing [d], using the locale's first day of week. */
    fun week(d: LocalDateTime, locale: Locale = Locale.getDefault()): Pair<LocalDateTime, LocalDateTime> {
        val first = WeekFields.of(locale).firstDayOfWeek
        // Days back to the week's first day, kept in 0..6; e.g. Wednesday (3) with Monday first
        // (1) gives 2, with Sunday first (7) gives 3.
        val offset = (d.dayOfWeek.value + 7 - first.value) % 7
        val start = d.toLocalDate().minusDays(offset.toLong()).atStartOfDay()
        return start to start.plusDays(7)
    }
}
