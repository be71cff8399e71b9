/*
 * Each test restarts the real StudyApp, drives its StudyEngine through a settable clock, and
 * checks what reaches the system: alarms on the shadow AlarmManager, notifications, started
 * activities and GuardService's global actions. Timed steps follow one order: set t, check that
 * the one alarm is set for the expected time, move t there, fire the alarm and idle the main
 * looper, then check the engine, Records and StudyUi. GuardService is set up by Robolectric and
 * fed a package name, and for the browser a node tree, through check.
 */
package com.fenratix.studylock

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import com.fenratix.studylock.core.Config
import com.fenratix.studylock.core.Records
import com.fenratix.studylock.core.ScheduledSession
import com.fenratix.studylock.core.Session
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * What the app shell does, through the real classes as the manifest joins them: StudyApp →
 * StudyEngine with GuardService.Arm as its enforcer, Scheduler's alarm and receiver, Notifier,
 * GuardService.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * A package left out of every allowed list, so it is always blocked.
     */
    private val game = "com.other.game"
    /**
     * The one allowed app in the configs below.
     */
    private val notes = "com.study.notes"
    /**
     * The browser package, also used in the address bar's resource id.
     */
    private val chrome = "com.android.chrome"

    /**
     * Alarm trigger times are epoch milliseconds, so local times are converted through the system
     * zone.
     */
    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun alarms(app: StudyApp) = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The one alarm Scheduler keeps, checked to be set for [at]. */
    private fun alarmAt(app: StudyApp, at: LocalDateTime): ShadowAlarmManager.ScheduledAlarm {
        // Reads the earliest alarm without removing it.
        val alarm = alarms(app).peekNextScheduledAlarm()
        assertNotNull("no alarm set", alarm)
        assertEquals(millis(at), alarm!!.triggerAtMs)
        return alarm
    }

    /** Fires the alarm as the system would: its PendingIntent reaches Scheduler.Receiver. */
    private fun fire(app: StudyApp, alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms(app).fireAlarm(alarm)
        // Runs the work the broadcast posted on the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started intent off the queue; returns null when nothing was started since the
     * last read or clear.
     */
    private fun started(app: StudyApp): Intent? = shadowOf(app as Application).nextStartedActivity

    @Test
    fun alarmFiresWaterBreakThenEndsSession() {
        val app = TestApp.restart(Config(waterReminderMinutes = 15.0))
        val engine = app.engine
        // A fixed clock, so every alarm time can be computed exactly.
        val start = LocalDateTime.of(2024, 3, 6, 10, 0)
        var t = start
        engine.clock = { t }
        engine.startSession(30.0, null)
        // The first wake is the water break at 10:15, 15 minutes in.
        Scheduler.sync(app)
        assertEquals(start.plusMinutes(15), engine.nextWake())

        t = start.plusMinutes(15)
        fire(app, alarmAt(app, t))
        val water = StudyUi.water
        assertNotNull("water break not shown", water)
        // single() requires exactly one notification: the water break, with the same text as the
        // on-screen card.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("water", shown.channelId)
        assertEquals(water!!.first.text, shown.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

        // The next alarm is the end; at the end the session is finished and credited.
        t = start.plusMinutes(30)
        // The 30-minute session ends at 10:30, which is the next alarm.
        fire(app, alarmAt(app, t))
        assertNull(engine.session)
        // The saved session is removed as well as the engine's.
        assertNull(Session.load())
        // The credit lands on t's day: 30 minutes.
        assertEquals(30.0, Records.minutesToday(t), 0.0)
        assertEquals(start, Records.loadLog().single().start)
        assertEquals(30.0, StudyUi.completion!!.minutes, 0.0)
        assertNull("water break left up", StudyUi.water)
        // Once no session remains, no alarm is left set.
        assertTrue("alarm left set after the end", alarms(app).scheduledAlarms.isEmpty())
    }

    @Test
    fun scheduleOpensStartSheetThenStartsByItself() {
        // Three days on, so the start's own tick (on the real clock) never finds the slot due.
        val t0 = LocalDateTime.now().plusDays(3).withSecond(0).withNano(0)
        val sched = ScheduledSession(
            weekdays = listOf(t0.dayOfWeek.value % 7 + 1),
            time = "%02d:%02d".format(t0.hour, t0.minute),
            minutes = 45.0,
        )
        // The restart sets the alarm for the slot at t0.
        val app = TestApp.restart(Config(schedules = listOf(sched)))
        val engine = app.engine
        var t = t0
        engine.clock = { t }
        // Drops the activities started during the restart, so started() sees only what the alarm
        // starts.
        shadowOf(app as Application).clearNextStartedActivities()
        assertTrue(!StudyUi.startOpen)

        fire(app, alarmAt(app, t0))
        // The request holds 45 minutes, a null second field, and the automatic start two minutes
        // after the slot.
        assertEquals(StartRequest(45.0, null, t0.plusMinutes(2)), StudyUi.startRequest)
        assertEquals(MainActivity::class.java.name, started(app)?.component?.className)
        assertNull(engine.session)

        // Nobody chose anything on the sheet: two minutes later the queued block starts.
        t = t0.plusMinutes(2)
        // The next alarm is that queued start at t0 plus 2.
        fire(app, alarmAt(app, t))
        val s = engine.session
        assertNotNull("queued block did not start", s)
        assertEquals(45.0, s!!.minutes, 0.0)
        // The session starts at t0 plus 2, so it ends at t0 plus 47 minutes.
        assertEquals(t.plusMinutes(45), s.end)
        assertNull(StudyUi.startRequest)
        // Finished here so that no armed session is carried into later tests.
        engine.finishSession()
    }

    @Test
    fun savedSessionResumesOrIsFinished() {
        val now = LocalDateTime.now().withNano(0)
        val cfg = Config(allowedApps = listOf(notes), waterReminderMinutes = 0.0)
        // Began 10 minutes ago and ends in 20, so the restart resumes it.
        var app = TestApp.restart(cfg, Session(now.minusMinutes(10), now.plusMinutes(20), 30.0, cfg))
        assertEquals(now.plusMinutes(20), app.engine.session?.end)
        // Armed: an app that is not allowed is blocked.
        val guard = Robolectric.setupService(GuardService::class.java)
        shadowOf(app as Application).clearNextStartedActivities()
        // game is not in allowedApps, so BlockedActivity is started.
        guard.check(game, null)
        assertEquals(BlockedActivity::class.java.name, started(app)?.component?.className)

        // This session ended 10 minutes ago: the restart finishes it and credits its 30 minutes
        // from its own start.
        app = TestApp.restart(cfg, Session(now.minusMinutes(40), now.minusMinutes(10), 30.0, cfg))
        assertNull(app.engine.session)
        assertNull(Session.load())
        val record = Records.loadLog().single()
        assertEquals(now.minusMinutes(40), record.start)
        assertEquals(30.0, record.minutes, 0.0)
        assertEquals(30.0, StudyUi.completion!!.minutes, 0.0)
        // Disarmed with the session: nothing is blocked any more.
        shadowOf(app as Application).clearNextStartedActivities()
        // The same guard instance is used, now with no session in the engine.
        guard.check(game, null)
        assertNull(started(app))
    }

    /** A browser window whose address bar (Chrome's url_bar) shows [address]. */
    @Suppress("DEPRECATION") // obtain() is what Robolectric's node shadow builds trees from
    private fun window(app: StudyApp, address: String): AccessibilityNodeInfo {
        val bar = AccessibilityNodeInfo.obtain()
        // The bar is recognised by Chrome's url_bar resource id.
        bar.viewIdResourceName = "$chrome:id/url_bar"
        bar.text = address
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(bar)
        // The root is as wide as the display and 800 px high.
        root.setBoundsInScreen(Rect(0, 0, app.resources.displayMetrics.widthPixels, 800))
        return root
    }

    @Test
    fun guardBlocksAppsAndSteersTheBrowser() {
        val cfg = Config(
            allowedApps = listOf(notes), browser = chrome, allowedSites = listOf("example.com"),
            courseURL = "example.com/course", waterReminderMinutes = 0.0,
        )
        val app = TestApp.restart(cfg)
        val engine = app.engine
        var t = LocalDateTime.of(2024, 3, 6, 10, 0)
        engine.clock = { t }
        engine.startSession(30.0, null)
        val guard = Robolectric.setupService(GuardService::class.java)
        val global = shadowOf(guard as AccessibilityService)
        shadowOf(app as Application).clearNextStartedActivities()

        guard.check(game, null)
        assertEquals(BlockedActivity::class.java.name, started(app)?.component?.className)
        // Each blocked app is counted on the session.
        assertEquals(1, engine.session!!.blockedApps)
        guard.check(notes, null)
        assertNull(started(app))

        // An off-limits tab: redirected to the course twice, then the browser is sent home.
        for (n in 1..2) {
            guard.check(chrome, window(app, "news.site.com/page"))
            val view = started(app)
            assertEquals(Intent.ACTION_VIEW, view?.action)
            assertEquals(chrome, view?.`package`)
            // The course address is opened with https in the configured browser.
            assertEquals("https://example.com/course", view?.dataString)
            assertEquals(n, engine.session!!.blockedTabs)
            assertTrue(global.globalActionsPerformed.isEmpty())
            t = t.plusSeconds(3)
        }
        // The third time, the browser is sent home by GLOBAL_ACTION_HOME and nothing is started,
        // yet it still counts as a blocked tab.
        guard.check(chrome, window(app, "news.site.com/page"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), global.globalActionsPerformed)
        assertNull(started(app))
        assertEquals(3, engine.session!!.blockedTabs)

        // An allowed address: no action, and the visit is remembered as the course.
        t = t.plusSeconds(3)
        guard.check(chrome, window(app, "example.com/x"))
        assertNull(started(app))
        assertEquals(1, global.globalActionsPerformed.size)
        assertEquals(3, engine.session!!.blockedTabs)
        // The allowed visit is stored with https added.
        assertEquals("https://example.com/x", engine.prefs.lastCourseURL)
        engine.finishSession()
    }
}
