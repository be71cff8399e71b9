/*
 * Each test restarts the app through TestApp over a Config, and where needed a saved Session or
 * records, then launches MainActivity. It acts on the screen by its texts and checks both the
 * screen and what the engine, Records or Config hold. Helpers launch the activity and keep its
 * scenario for closing, click with an optional scroll, and answer a document picker with a temp
 * file. After each test clean() closes the scenario and clears the session and guardian state.
 */
package com.fenratix.studylock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.fenratix.lockkit.Guardian
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Day
import com.fenratix.studylock.core.Records
import com.fenratix.studylock.core.ScheduledSession
import com.fenratix.studylock.core.Session
import com.fenratix.studylock.core.SessionRecord
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.GraphicsMode

/**
 * What the screens do, run through the real app: the manifest's StudyApp restarted over files the
 * test writes, then MainActivity launched over them and driven by its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * The rule is empty because the tests launch the activity themselves through ActivityScenario;
     * the rule only finds nodes and waits for idle.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept so that clean() can close it; it stays null in a test that never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so each use reads the engine the app holds at that moment, after any restart.
     */
    private val engine get() = TestApp.app.engine

    /** Launches MainActivity over what the app holds now. */
    private fun launch(): MainActivity {
        var activity: MainActivity? = null
        // onActivity runs its block before returning, so activity is already set when the !! below
        // reads it.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Lets the first composition settle before any text is looked up.
        rule.waitForIdle()
        return activity!!
    }

    private fun click(text: String, scroll: Boolean = true) {
        val node = rule.onNodeWithText(text)
        // performScrollTo needs a scrollable ancestor, so buttons outside one are clicked with
        // scroll = false.
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    /** Answers the document picker the activity opened last with [file], and checks its type. */
    private fun answerPicker(activity: MainActivity, type: String, file: File) {
        val shadow = shadowOf(activity)
        // Taking the intent removes it from the shadow's queue, so each call answers the next
        // picker opened.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals(type, pick.intent.type)
        // The result carries a file Uri, so the activity writes into the temp file and the test
        // reads it back.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /**
     * deleteOnExit removes the file when the JVM ends, not when the test ends.
     */
    private fun tempFile() = File.createTempFile("studylock", ".out").apply { deleteOnExit() }

    @After
    fun clean() {
        scenario?.close()
        // Robolectric keeps objects between tests: no session left armed (the next TestApp.restart
        // clears the screen state), and no guardian failures (a right code clears them; one far
        // ahead drops the old ones first).
        engine.finishSession()
        val secret = Guardian.newSecret().also(Guardian::save)
        // One hour ahead in milliseconds. code takes the time in seconds and verify takes
        // milliseconds, hence the division by 1000.
        val later = System.currentTimeMillis() + 3_600_000
        Guardian.verify(Guardian.code(secret, later / 1000), later)
        Guardian.remove()
    }

    @Test
    fun homeLockInStartsSession() {
        // Three lengths are offered; the 120-minute one is the button clicked as "2h" below.
        TestApp.restart(Config(showDuas = false, durationsMinutes = listOf(25.0, 50.0, 120.0),
            allowedApps = listOf("org.example.flashcards")))
        val now = LocalDateTime.now()
        // Today holds 30 minutes and yesterday 60, keyed by Day.key.
        Records.saveHistory(mapOf(Day.key(now) to 30.0, Day.key(now.minusDays(1)) to 60.0))
        launch()

        // Yesterday counts this week unless today opens the week.
        val week = if (now.minusDays(1).toLocalDate().atStartOfDay() >= Day.week(now).first) "1h 30m" else "30 min"
        rule.onNodeWithText("Progress").performScrollTo()
        // Counts each expected text: when the week total is also "30 min", that text must appear
        // twice ({"30 min": 2, "2 days": 1}); otherwise each text appears once.
        for ((text, n) in listOf("30 min", week, "2 days").groupingBy { it }.eachCount())
            rule.onAllNodesWithText(text).assertCountEquals(n)

        click("2h")
        click("Lock in")
        rule.onNodeWithText("READY WHEN YOU ARE").assertExists()
        rule.onNodeWithText("flashcards").assertExists()
        click("Start Studying", scroll = false)

        // The !! fails the test if Start Studying did not start a session.
        val session = engine.session!!
        assertEquals(120.0, session.minutes, 0.0)
        assertEquals(Duration.ofMinutes(120), Duration.between(session.start, session.end))
        rule.onNodeWithText("LOCKED IN").assertExists()
        // The expected text is built from session.end with the same Day.time helper.
        rule.onNodeWithText("until ${Day.time(session.end)}").assertExists()
        // Not installed: the tile is labelled with the last part of the package name.
        rule.onNodeWithText("flashcards").performScrollTo().assertExists()
    }

    @Test
    fun settingsSaveWritesConfig() {
        // Only two lengths, so the length added later has to find its place between them.
        TestApp.restart(Config(showDuas = false, durationsMinutes = listOf(25.0, 50.0)))
        launch()
        click("Settings")
        rule.onNodeWithText("Allowed sites").performScrollTo()
        // The placeholder is a descendant of the editable node, so the field is found in the
        // unmerged tree by both.
        val field = rule.onNode(hasSetTextAction() and hasAnyDescendant(hasText("Site or YouTube link")),
            useUnmergedTree = true)
        // A blank entry is tried first; the saved list below shows it was not added.
        field.performTextInput("   ")
        click("Add")
        // The link is listed and saved without its scheme or www and with a trailing *:
        // youtube.com/@somechannel*.
        field.performTextInput("https://www.youtube.com/@somechannel")
        click("Add")
        rule.onNodeWithText("youtube.com/@somechannel*").assertExists()
        // The saved list becomes 25, 45, 50, so the new length lands in order between the two
        // given.
        click("Add length")
        click("Save", scroll = false)

        val saved = Config.load()
        // The expected sites are the defaults of Config() plus the new entry.
        assertEquals(Config().allowedSites + "youtube.com/@somechannel*", saved.allowedSites)
        assertEquals(listOf(25.0, 45.0, 50.0), saved.durationsMinutes)
        // Save also hands the new config to the running engine, not only to the file.
        assertEquals(saved, engine.config)
        rule.onNodeWithText("Lock in").assertExists()
        rule.onNodeWithText("45 min").assertExists()
    }

    @Test
    fun completionCardSavesSharesAndCloses() {
        val now = LocalDateTime.now()
        // Ended while the app was away: the restart finishes and credits it.
        TestApp.restart(Config(showDuas = false), Session(now.minusMinutes(60), now.minusMinutes(10), 50.0))
        // The restart alone finishes it, before any screen is launched.
        assertNull(engine.session)
        assertEquals(50.0, Records.loadLog().single().minutes, 0.0)
        val activity = launch()
        rule.onNodeWithText("Well done").assertExists()
        rule.onNodeWithText("studied · General").assertExists()

        // Robolectric lays the screen out but never draws it; a phone has drawn the card (and so
        // recorded its layer) long before Save can be tapped.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        click("Save")
        val png = tempFile()
        // The card is saved through the document picker as a PNG.
        answerPicker(activity, "image/png", png)
        val signature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
        // copyOf(8) keeps only the file's first eight bytes for comparison with the signature.
        assertArrayEquals(signature, png.readBytes().copyOf(8))
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast())

        val shadow = shadowOf(activity)
        // Empties the queue of started activities so the next one read is the chooser.
        while (shadow.nextStartedActivity != null) Unit // the app's own "bring to front"
        click("Share")
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image goes out as a content Uri under the app's share authority, not as a file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.fenratix.studylock.share", uri.authority)

        click("Done")
        assertNull(StudyUi.completion)
        rule.onNodeWithText("Lock in").assertExists()
    }

    @Test
    fun exportHistoryWritesCsv() {
        TestApp.restart(Config(showDuas = false))
        // Yesterday at 09:05, so both records share one day and have fixed start times.
        val day = LocalDateTime.now().minusDays(1).withHour(9).withMinute(5)
        Records.credit(SessionRecord(day, 50.0, "Maths", 2, false))
        // A 25-minute Physics record two hours later, with no water and ended early, gives the
        // second CSV row at 11:05.
        Records.credit(SessionRecord(day.plusHours(2), 25.0, "Physics", 0, true))
        val activity = launch()
        click("Settings")
        click("Export history")
        val csv = tempFile()
        answerPicker(activity, "text/csv", csv)
        val k = Day.key(day)
        assertEquals(
            "date,start,minutes,subject,water_glasses,ended_early\n" +
                "$k,09:05,50,\"Maths\",2,false\n$k,11:05,25,\"Physics\",0,true\n",
            csv.readText(),
        )
        // Records.csv must give exactly the text written to the file.
        assertEquals(Records.csv(), csv.readText())
    }

    @Test
    fun emergencyExitTakesGuardianCode() {
        val start = LocalDateTime.now()
        // A 60-minute session starting now.
        TestApp.restart(Config(showDuas = false), Session(start, start.plusMinutes(60), 60.0))
        val secret = Guardian.newSecret().also(Guardian::save)
        // code takes epoch seconds; shift moves that time by the given number of seconds.
        fun codeAt(t: LocalDateTime, shift: Long = 0) =
            Guardian.code(secret, t.atZone(ZoneId.systemDefault()).toEpochSecond() + shift)
        // A code no window near now accepts.
        val near = (-60L..120L step 30).map { codeAt(start, it) }
        // The candidates are 000000, 111111 and so on; the first one missing from near serves as
        // the wrong code.
        val wrong = (0..9).map { "$it".repeat(6) }.first { it !in near }
        // The keypad is clicked one digit at a time by its text.
        fun type(code: String) = code.forEach { rule.onNodeWithText("$it").performClick() }

        launch()
        click("Emergency exit")
        type(wrong)
        rule.onNodeWithText("That code didn't work").assertExists()
        assertNotNull(engine.session)

        // Five wrong tries lock the code out, even the right one.
        repeat(4) { type(wrong) }
        // This is the right code for the engine's current time, refused after the five wrong
        // tries.
        type(codeAt(engine.now))
        rule.onNodeWithText("Too many tries. Try again in 5 minutes").assertExists()
        assertNotNull(engine.session)

        // Past the lock-out the right code ends the session, crediting the whole minutes studied.
        engine.clock = { start.plusMinutes(6) }
        type(codeAt(engine.now))
        assertNull(engine.session)
        val record = Records.loadLog().single()
        assertTrue(record.endedEarly)
        // 6.0 is the whole minutes from start to the clock's start plus 6.
        assertEquals(6.0, record.minutes, 0.0)
        rule.onNodeWithText("Session over").assertExists()
        rule.onNodeWithText("Ended early").assertExists()

        // A dialog still open when a session runs out closes with it, not over the next session.
        rule.runOnUiThread { engine.startSession(30.0, null) }
        click("Emergency exit")
        // At start plus 40 that session has run out, so the tick below finishes it.
        engine.clock = { start.plusMinutes(40) }
        rule.runOnUiThread { engine.tick() }
        rule.waitForIdle()
        rule.runOnUiThread { engine.startSession(30.0, null) }
        rule.waitForIdle()
        // The dialog opened during the earlier session must be gone once the next session starts.
        rule.onNodeWithText("Emergency Exit").assertDoesNotExist()
    }

    @Test
    fun sessionScreenOpensTheCourseAndTakesAWaterBreak() {
        // The course address has no scheme and opens as https. Water reminders are every 15
        // minutes.
        TestApp.restart(Config(browser = "com.android.chrome", courseURL = "example.com/course", waterReminderMinutes = 15.0))
        engine.startSession(60.0, null)
        launch()
        val apps = shadowOf(TestApp.app)
        // Drained so that the next read is the intent Open course starts.
        apps.nextStartedActivity // the course, opened as the session starts

        click("Open course")
        val view = apps.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/course", view.dataString)
        assertEquals("com.android.chrome", view.`package`)

        // The clock is set to exactly the due time, so the next tick reaches the water break.
        val due = engine.session!!.nextWaterAt!!
        engine.clock = { due }
        engine.tick()
        rule.onNodeWithText("Water break").performScrollTo().assertExists()
        click("I drank water")
        // The click counts one glass and clears StudyUi.water, which removes the card.
        assertEquals(1, engine.session!!.waterGlasses)
        assertNull(StudyUi.water)
        rule.onNodeWithText("Water break").assertDoesNotExist()
    }

    @Test
    fun cancellingAScheduledStartDropsTheQueuedBlock() {
        val now = LocalDateTime.now()
        // DayOfWeek.value runs from 1 on Monday to 7 on Sunday, so % 7 + 1 gives Sunday 1, Monday
        // 2 and so on up to Saturday 7. The time is the current hour and minute, so the slot is
        // due now.
        val due = ScheduledSession(weekdays = listOf(now.dayOfWeek.value % 7 + 1), time = "%02d:%02d".format(now.hour, now.minute))
        // The app's start finds the schedule due and opens the start sheet with its countdown.
        TestApp.restart(Config(showDuas = false, schedules = listOf(due)))
        // The start found the slot due and queued a pending start in prefs.
        assertNotNull(engine.prefs.pendingStart)
        launch()
        rule.onNodeWithText("Scheduled", substring = true).assertExists()
        // Cancel must clear both the screen's request and the queued start, and no session may
        // begin.
        click("Cancel", scroll = false)
        assertNull(StudyUi.startRequest)
        assertNull(engine.prefs.pendingStart)
        rule.onNodeWithText("Lock in").assertExists()
        assertNull(engine.session)
    }
}
