package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RecordsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() = AppFiles.init("StudyLock", tmp.root)

    private fun at(day: Int, hour: Int = 9, minute: Int = 0) = LocalDateTime.of(2024, 3, day, hour, minute)

    @Test fun creditAddsUpAndStreakForgivesOneMissPerWeek() {
        // Studied the 14th, 15th, 17th-19th; missed the 13th and 16th; nothing yet today (the 20th).
        for (day in listOf(14, 15, 17, 18, 19)) Records.credit(SessionRecord(at(day), 20.0, "Math"))
        Records.credit(SessionRecord(at(19, 20), 5.5, "Art"))
        // 20 minutes of Math plus 5.5 of Art on the 19th.
        assertEquals(25.5, Records.minutesToday(at(19, 23)), 0.0)
        // Each credit is logged on its own: five Math sessions and one Art session.
        assertEquals(6, Records.loadLog().size)
        // Today without minutes counts back from yesterday; the 16th is forgiven, the 13th
        // (3 days after it) ends the streak.
        assertEquals(5, Records.streak(at(20, 8)))
        Records.credit(SessionRecord(at(20, 10), 25.0, "Math"))
        // Once today has minutes it counts itself: the 14th, 15th and 17th to 20th make 6.
        assertEquals(6, Records.streak(at(20, 11)))
        // A miss 7 days after the forgiven one (16th, 9th) is forgiven too; the 7th then ends it.
        val history = (8..19).filter { it != 16 && it != 9 }.associate { Day.key(at(it)) to 1.0 }
        // 19th to 17th (3), the 16th forgiven, 15th to 10th (6), the 9th forgiven, then the 8th:
        // 10 days. Forgiven days add nothing.
        assertEquals(10, Records.streak(history, at(20)))
    }

    @Test fun weekTotalsAndSubjects() {
        // Wednesday the 20th: its week holds the 18th-22nd whether weeks start on Sunday or Monday.
        val now = at(20, 12)
        val history = mapOf("2024-03-18" to 30.0, "2024-03-20" to 20.0, "2024-03-22" to 10.0,
            "2024-03-11" to 99.0, "2024-03-26" to 99.0, "junk" to 5.0)
        // 30 + 20 + 10. The 11th and 26th fall in other weeks, and the "junk" key is skipped.
        assertEquals(60.0, Records.minutesThisWeek(history, now), 0.0)
        val log = listOf(
            SessionRecord(at(18), 30.0, "Math"), SessionRecord(at(20), 45.0, "Physics"),
            SessionRecord(at(22, 23, 59), 20.0, "Math"), SessionRecord(at(11), 100.0, "Math"),
        )
        // Math is 30 + 20, since 23:59 on the 22nd is still inside the week. The 100 minutes on
        // the 11th are outside it.
        assertEquals(listOf("Math" to 50.0, "Physics" to 45.0), Records.bySubjectThisWeek(log, now))
    }

    @Test fun csvQuotesSubjectsAndKeepsHistoryOnlyDays() {
        val history = mapOf("2024-03-06" to 30.0, "2024-03-05" to 25.9)
        val log = listOf(SessionRecord(at(6, 14, 5), 30.0, "Calc, \"II\"", 2, false), SessionRecord(at(6, 8), 10.0, "Bio", 0, true))
        // A day found only in history gets empty start, subject and water fields, and 25.9 prints
        // as 25. Subjects are quoted, with inner quotes doubled. The 6th prints its log rows in
        // start order instead of its history total.
        assertEquals(
            "date,start,minutes,subject,water_glasses,ended_early\n" +
                "2024-03-05,,25,,,\n" +
                "2024-03-06,08:00,10,\"Bio\",0,true\n" +
                "2024-03-06,14:05,30,\"Calc, \"\"II\"\"\",2,false\n",
            Records.csv(history, log),
        )
    }
}
