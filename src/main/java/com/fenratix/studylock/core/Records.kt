package com.fenratix.studylock.core

import com.fenratix.lockkit.JsonStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Records — the JSON stores: day minutes (history.json) and the session log
 * (sessions.json).
 */
object Records {

    const val HISTORY_FILE = "history.json"  // { "YYYY-MM-DD": minutes }
    const val LOG_FILE = "sessions.json"     // [SessionRecord]

    // ---- history -------------------------------------------------------------

    fun loadHistory(): MutableMap<String, Double> =
        JsonStore.load<Map<String, Double>>(HISTORY_FILE)?.toMutableMap() ?: mutableMapOf()

    fun saveHistory(h: Map<String, Double>) = JsonStore.save(HISTORY_FILE, h)

    // ---- session log ——— one row per finished session ---------------------------

    fun loadLog(): MutableList<SessionRecord> =
        JsonStore.load<List<SessionRecord>>(LOG_FILE)?.toMutableList() ?: mutableListOf()

    /**
     * Reads the whole log and writes it back, so each call costs the full log size and a
     * concurrent write between load and save would be lost.
     */
    fun append(r: SessionRecord) {
        val log = loadLog()
        log.add(r)
        JsonStore.save(LOG_FILE, log)
    }

    /** Credit minutes to the local day and log the session. */
    fun credit(r: SessionRecord) {
        val h = loadHistory()
        // Keyed by the start's day only, so a session running past midnight credits all its
        // minutes to the day it began.
        val k = Day.key(r.start)
        h[k] = (h[k] ?: 0.0) + r.minutes
        // History is saved before the log row is appended, so the two files are written one after
        // the other.
        saveHistory(h)
        append(r)
    }

    // ---- queries --------------------------------------------------------------

    /**
     * Consecutive study days, keyed by Day.key.
     * An unfinished today doesn't break the streak — count back from
     * yesterday instead. Grace: one missed day per 7 days doesn't break
     * the chain; a second miss within 7 days of the last one ends it.
     */
    fun streak(history: Map<String, Double>, today: LocalDateTime): Int {
        var day = today.toLocalDate()
        // A today without minutes yet is not counted as a miss.
        if (!streakStudied(history, day)) day = day.minusDays(1)
        var n = 0
        var skipUsed: LocalDate? = null
        // Walks back at most 3650 days.
        repeat(3650) {
            // DAYS.between(day, skipUsed) is positive because day is earlier. After a miss on the
            // 10th, a miss on the 4th (6 days) ends the streak, but one on the 3rd (7 days) is
            // forgiven.
            if (streakStudied(history, day)) { n++; day = day.minusDays(1) }
            else if (skipUsed == null || ChronoUnit.DAYS.between(day, skipUsed) >= 7)
                // one free miss per 7 days
                { skipUsed = day; day = day.minusDays(1) }
            else return n
        }
        // Reached only if all 3650 steps pass without a second miss inside the 7-day window.
        return n
    }

    private fun streakStudied(history: Map<String, Double>, day: LocalDate): Boolean =
        (history[Day.key(day)] ?: 0.0) > 0

    fun streak(today: LocalDateTime = LocalDateTime.now()): Int = streak(loadHistory(), today)

    fun minutesToday(now: LocalDateTime = LocalDateTime.now()): Double =
        loadHistory()[Day.key(now)] ?: 0.0

    /** Minutes credited in the week containing now (Day.week). */
    fun minutesThisWeek(history: Map<String, Double>, now: LocalDateTime): Double {
        val (start, end) = Day.week(now)
        var total = 0.0
        for ((k, m) in history) {
            // Keys that don't parse are skipped rather than failing the total.
            val day = Day.parse(k) ?: continue
            val at = day.atStartOfDay()  // midnight, for the window compare
            // Half-open window: a day at exactly end belongs to the next week.
            if (at >= start && at < end) total += m
        }
        return total
    }

    fun minutesThisWeek(now: LocalDateTime = LocalDateTime.now()): Double =
        minutesThisWeek(loadHistory(), now)

    /** Minutes per subject for the week containing now, largest first. */
    fun bySubjectThisWeek(log: List<SessionRecord>, now: LocalDateTime): List<Pair<String, Double>> {
        val (start, end) = Day.week(now)
        val tally = mutableMapOf<String, Double>()
        for (r in log) {
            // Same half-open window as minutesThisWeek, applied to the session start.
            if (r.start >= start && r.start < end)
                tally[r.subject] = (tally[r.subject] ?: 0.0) + r.minutes
        }
        return tally.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    fun bySubjectThisWeek(now: LocalDateTime = LocalDateTime.now()): List<Pair<String, Double>> =
        bySubjectThisWeek(loadLog(), now)

    // ---- export ---------------------------------------------------------------

    /**
     * The whole study record as CSV. Sessions appear under their subject
     * and time of day; days known only from history get a row of their own.
     * The subject is quoted so a comma in it can't shift the following
     * columns.
     */
    fun csv(history: Map<String, Double>, log: List<SessionRecord>): String {
        val withSessions = log.map { Day.key(it.start) }.toSet()
        val rows = mutableListOf<String>()
        // Days with minutes but no session rows.
        // Their exact time is unknown (history stores minutes, not times),
        // so start is blank rather than invented.
        for ((day, min) in history.toSortedMap()) {
            // Minutes are truncated, so 25.9 is written as 25.
            if (day !in withSessions) rows.add("$day,,${min.toInt()},,,")
        }
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
        for (r in log) {
            // CSV quoting doubles inner quotes, so a subject written as a"b becomes "a""b".
            val subject = "\"" + r.subject.replace("\"", "\"\"") + "\""
            rows.add("${Day.key(r.start)},${timeFmt.format(r.start)}," +
                "${r.minutes.toInt()},$subject,${r.glasses},${r.endedEarly}")
        }
        // Plain string sort orders by date, then by fixed-width HH:mm within a day.
        rows.sort()
        return buildString {
            append("date,start,minutes,subject,water_glasses,ended_early\n")
            for (r in rows) append(r).append('\n')
        }
    }

    fun csv(): String = csv(loadHistory(), loadLog())
}
