package com.fenratix.studylock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.Guardian
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.floor
import kotlin.math.max

/**
 * The non-visual core of a study session: start, end, schedule, water, room, and course opening.
 *
 * Everything that would be touched by a UI (a banner, the completion screen, the water-break
 * overlay, opening a URL, playing a sound) is reached through [StudyHost], which each platform
 * implements. The engine owns the timing and scheduling; the host's event loop drives [tick].
 */
class StudyEngine(
    /** The platform shell that renders dialogs and runs side effects. */
    private val host: StudyHost,
    config: Config? = null,
    session: Session? = null,
    prefs: Prefs? = null,
) {

    /** The enforcer that runs during a session. [beginSession] and [resume] arm it. */
    var enforcer: Enforcer? = null

    /** Backs the heartbeat + progress push. Null when not configured. */
    var room: StudyRoom? = null

    /** Current time, injectable for tests. */
    var clock: () -> LocalDateTime = { LocalDateTime.now() }

    /** True while a call is in progress. Injected; the shell supplies the real check. */
    var inCall: () -> Boolean = { false }

    /** Seconds since the last input. Injected; the shell supplies the real idle time. */
    var idleSeconds: () -> Double = { 0.0 }

    /** The schedule, preset and settings. Changes take effect between sessions. */
    var config: Config = config ?: Config.load()
        private set
    private var _session: Session? = session
    val prefs: Prefs = prefs ?: Prefs.load()

    /**
     * The live session, or null between sessions. Persisted, so a restart resumes it. Reassigning it
     * keeps the persisted copy in step.
     */
    var session: Session?
        get() = _session
        private set(value) {
            _session = value
            // Every reassignment, including to null, writes through to storage.
            Session.save(value)
        }

    /** Now, read through [clock] so tests can drive it forward. */
    val now: LocalDateTime get() = clock()

    private var lastBlockBanner: LocalDateTime? = null
    private var configStamp: String? = AppFiles.stamp(Config.FILE)

    /** Re-read the config when its file changes. */
    fun reloadConfigIfChanged() {
        val stamp = AppFiles.stamp(Config.FILE)
        if (stamp == configStamp) return
        configStamp = stamp
        config = Config.load()
        AppLog.write("config reloaded")
    }

    /** Pick up where a session left off. Call once at startup, after the enforcer is attached. */
    fun resume() {
        val s = _session
        // A saved session whose end has passed is not resumed here; the tick below finishes and
        // credits it.
        if (s != null && s.end > now) {
            AppLog.write("resuming session until ${Day.time(s.end)}")
            enforcer?.begin(s)
            host.showBanner(
                "🔒  Still locked in — ${Fmt.remaining(Duration.between(now, s.end).seconds.toDouble())} left",
                seconds = 5.0,
            )
        }
        tick()
    }

    /** Called by the host's event loop. Ends the session, fires water breaks and schedules. */
    fun tick() {
        val now = this.now
        // Only the idle state sees edits — a running session keeps its snapshot.
        if (_session == null) reloadConfigIfChanged()

        // Heartbeat runs both idle and during a session.
        room?.beatIfDue(
            config = _session?.config ?: config,
            session = _session,
            minutesToday = { Records.minutesToday(now = now) },
            now = now,
        )

        val s = _session
        if (s == null) {
            // Idle. Start a scheduled block when one comes up — but never over an open window.
            checkSchedules(now)
            checkPendingStart(now)
            host.refresh()
            return
        }
        if (now >= s.end) {
            finishSession(endedEarly = false)
            return
        }
        checkWater(now)
        host.refresh()
    }

    /**
     * Start a session. [profileId] picks the preset's timings; null keeps the top-level ones.
     * No-op if one is already running or the duration is empty.
     */
    fun startSession(minutes: Double, profileId: String?) {
        if (_session != null) return
        if (minutes <= 0) return
        // A fresh read, so a change made while the window was open is what this run uses.
        config = Config.load()
        configStamp = AppFiles.stamp(Config.FILE)
        val resolved = config.applying(profileId)
        prefs.lastMinutes = minutes
        // A profile id that the config no longer has is remembered as null, so lockInAgain falls
        // back to the top-level timings.
        prefs.lastProfileID = if (config.profiles.any { it.id == profileId }) profileId else null
        // Whatever block was queued is covered by this one.
        prefs.pendingStart = null
        prefs.save()
        beginSession(minutes, resolved)
    }

    fun beginSession(minutes: Double, cfg: Config) {
        // Guarded again because beginSession is public and can be called without going through
        // startSession.
        if (_session != null) return
        val now = this.now
        val s = Session(
            start = now,
            end = now.plusSeconds((minutes * 60).toLong()),
            minutes = minutes,
            config = cfg.clone(),
        )
        // With reminders off, nextWaterAt stays unset and checkWater never fires for this session.
        if (cfg.waterReminderMinutes > 0) {
            s.nextWaterAt = now.plusSeconds((cfg.waterReminderMinutes * 60).toLong())
            s.waterGlasses = 0
        }
        session = s
        AppLog.write("session started, ${Fmt.minutes(minutes)} until ${Day.time(s.end)} (${cfg.profileName})")
        host.sessionStarting()
        enforcer?.begin(s)
        openCourse()
        // A heartbeat now, not when the next tick gets around to it.
        room?.beatNow(cfg, s, Records.minutesToday(now), now)
        host.showBanner("🔒  Locked in until ${Day.time(s.end)} — study apps and sites only", seconds = 6.0)
        host.playSound("start")
        host.refresh()
    }

    /**
     * End the running session. [endedEarly] is true for a guardian emergency exit.
     * Returns the record that was saved, or null when there was no session to end.
     */
    fun finishSession(endedEarly: Boolean = false): SessionRecord? {
        val s = _session ?: return null
        val now = this.now
        // An emergency exit credits only whole elapsed minutes (e.g. 12m50s gives 12.0); a
        // completed session credits the planned length.
        val minutes = if (endedEarly) {
            // Round down: a partial minute is not credit.
            max(0.0, floor(Duration.between(s.start, now).seconds / 60.0))
        } else {
            s.minutes
        }
        val record = SessionRecord(s.start, minutes, s.config.profileName, s.waterGlasses ?: 0, endedEarly)
        Records.credit(record)
        // Clearing the session also persists the cleared state, so a restart after this point does
        // not resume it.
        session = null
        enforcer?.end()
        host.closeWaterBreak()

        AppLog.write(
            "session ${if (endedEarly) "ended early" else "complete"} " +
                "(${Fmt.minutes(minutes)} of ${Fmt.minutes(s.minutes)}, blocked ${s.blockedApps} apps, " +
                "${s.blockedTabs} tabs, ${s.waterGlasses ?: 0} glasses of water)",
        )
        // The post-session heartbeat uses the live config, not the session snapshot, and passes no
        // session so the room sees the idle state.
        room?.beatNow(config, null, Records.minutesToday(now), now)

        host.showCompletion(
            SessionSummary(
                minutes,
                s.config.profileName,
                s.waterGlasses ?: 0,
                Records.streak(now),
                Records.minutesToday(now),
                endedEarly,
                now,
            ),
        )
        host.playSound("end")
        host.refresh()
        return record
    }

    /**
     * End the current session with the guardian code. Returns the verdict — [Guardian.Check.Ok] when
     * the session ended, or the reason it was refused. With no session running, or no guardian code
     * set, the answer is [Guardian.Check.Wrong].
     */
    fun emergencyExit(code: String): Guardian.Check {
        if (_session == null) return Guardian.Check.Wrong
        if (!Guardian.isSet()) return Guardian.Check.Wrong
        // The guardian check is given the current time as epoch milliseconds in the system zone.
        val check = Guardian.verify(code, now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        if (check == Guardian.Check.Ok) {
            AppLog.write("session ended early with the guardian code")
            finishSession(endedEarly = true)
        }
        return check
    }

    /** Record one block. The count is kept on the session and persisted. */
    fun bumpBlocked(isTab: Boolean) {
        val s = _session ?: return
        if (isTab) s.blockedTabs++ else s.blockedApps++
        Session.save(s)
    }

    /** Tell them once, then stay quiet — a fast switcher shouldn't be machine-gunned with banners. */
    fun blockBanner(what: String) {
        val s = _session ?: return
        val last = lastBlockBanner
        // Banners are at most one per five seconds: a repeat four seconds or less after the last
        // is dropped.
        if (last != null && Duration.between(last, now).seconds <= 4) return
        lastBlockBanner = now
        host.showBanner(
            "🔒  $what is blocked — ${Fmt.remaining(Duration.between(now, s.end).seconds.toDouble())} left. Back to work.",
            seconds = 4.0,
        )
    }

    /** Remember the last course URL they visited; saved only when it changed. */
    fun noteCourseUrl(url: String) {
        if (prefs.lastCourseURL == url) return
        prefs.lastCourseURL = url
        prefs.save()
    }

    /** The link to open for this session: what they typed, else what we remember from last time. */
    fun courseLink(cfg: Config): String? = cfg.courseURL.trim().ifEmpty { prefs.lastCourseURL }

    /**
     * Open the course in the configured browser. Nothing happens when there is no link or the
     * browser is unknown.
     */
    fun openCourse() {
        val cfg = _session?.config ?: config
        val link = courseLink(cfg)
        if (link.isNullOrEmpty()) return
        if (Browsers.info(cfg.browser) == null) return
        host.openUrl(link, cfg)
    }

    /** One click to start again with last time's length and preset. Live sessions ignore it. */
    fun lockInAgain() {
        if (_session != null) return
        // Falls back to the first configured duration, then to 50 minutes when none are set.
        val minutes = if (prefs.lastMinutes > 0) prefs.lastMinutes else (config.durationsMinutes.firstOrNull() ?: 50.0)
        openStart(minutes, prefs.lastProfileID)
    }

    /**
     * Show the "choose how long" window. Scheduled starts call it with [autoStartAt], the moment the
     * queued block starts if nobody picks another.
     */
    fun openStart(minutes: Double, profileId: String?, autoStartAt: LocalDateTime? = null) {
        if (_session != null) return
        // Only allow presets the current config still has.
        val validProfile = Config.load().profiles.any { it.id == profileId }
        host.openStart(minutes, if (validProfile) profileId else null, autoStartAt)
    }

    /** Fire any scheduled block that started within the last 15 minutes.
     *
     *  It does not start the block directly: it queues a [PendingStart] two minutes out and opens
     *  the start window, where the block can be changed or skipped; [checkPendingStart] starts the
     *  queued one if nothing else was chosen. Skipped while a session is live, while a start window
     *  is already open, and for a slot that has already fired today. */
    fun checkSchedules(now: LocalDateTime) {
        if (_session != null) return
        if (host.startWindowOpen) return
        if (config.schedules.isEmpty()) return

        // DayOfWeek runs Mon=1..Sun=7, so value % 7 + 1 gives Sun=1..Sat=7: Monday 1 becomes 2,
        // Saturday 6 becomes 7, Sunday 7 becomes 1. Schedule weekdays are read in that
        // Sunday-first numbering.
        val weekday = now.dayOfWeek.value % 7 + 1 // java: Mon=1..Sun=7 → 1=Sun…7=Sat
        val ymd = Day.key(now)
        val fired = prefs.firedSchedules.toMutableSet()

        for (sched in config.schedules) {
            if (weekday !in sched.weekdays) continue
            val start = scheduleTime(sched, now) ?: continue
            val key = "$ymd|${sched.id}"
            // Only an entry due in the last 15 minutes and not yet fired today.
            if (now >= start && Duration.between(start, now).toMinutes() < 15 &&
                key !in fired
            ) {
                fired.add(key)
                // Keep only today's keys so the list stays small.
                prefs.firedSchedules = fired.filter { k -> k.startsWith(ymd) }
                // The queued block starts 120 seconds after the window opens unless another choice
                // is made there.
                val startAt = now.plusSeconds(120)
                prefs.pendingStart = PendingStart(at = startAt, minutes = sched.minutes, profileID = sched.profileID)
                prefs.save()
                host.playSound("start")
                AppLog.write("scheduled session ${sched.time} opening")
                openStart(sched.minutes, sched.profileID, autoStartAt = startAt)
                // Only one schedule fires per tick; any other due slot is picked up on a later
                // tick while its 15-minute window lasts, unless the start window is still open.
                return
            }
        }
    }

    /** When a queued scheduled block's moment is reached and nobody started another one, start the
     *  queued block then. A block already passed by more than 15 minutes is dropped. */
    private fun checkPendingStart(now: LocalDateTime) {
        val pending = prefs.pendingStart ?: return
        if (now >= pending.at) {
            // Consume first so a re-entrant call can't fire it twice.
            prefs.pendingStart = null
            prefs.save()
            // A queued start noticed more than 15 minutes late, for example after a long sleep, is
            // discarded rather than started.
            if (Duration.between(pending.at, now).toMinutes() < 15) {
                startSession(pending.minutes, pending.profileID)
            }
        }
    }

    /** Drop a queued scheduled block without starting it. The slot stays marked as fired for the day. */
    fun clearPendingStart() {
        if (prefs.pendingStart == null) return
        prefs.pendingStart = null
        prefs.save()
    }

    /** The next moment anything needs to happen — a scheduled opening, a water reminder, or a
     *  session end — so the event loop can sleep until then. Null when nothing is coming up. */
    fun nextWake(): LocalDateTime? {
        val now = this.now
        val s = _session
        if (s != null) {
            val water = s.nextWaterAt
            // A water reminder already overdue (held for a call, idle time or an open overlay) is
            // clamped to one second from now, so the loop wakes again shortly instead of spinning
            // on a past moment. A reminder at or after the end is ignored in favour of the end
            // itself.
            if (water != null && water < s.end) return if (water < now.plusSeconds(1)) now.plusSeconds(1) else water
            return s.end
        }
        val next = mutableListOf<LocalDateTime>()
        prefs.pendingStart?.let { next.add(it.at) }
        // Offsets 0 through 7 cover today plus the same weekday next week, so a schedule set for a
        // single weekday whose time today has passed is still found.
        for (offset in 0L until 8) { // today + the next week of weekdays
            val day = now.toLocalDate().plusDays(offset)
            val weekday = day.dayOfWeek.value % 7 + 1
            for (sched in config.schedules) {
                if (weekday !in sched.weekdays) continue
                // Today's slots that have already passed are dropped here; only starts strictly
                // after now are candidates.
                val start = scheduleTime(sched, day.atStartOfDay()) ?: continue
                if (start > now) next.add(start)
            }
        }
        return next.minOrNull()
    }

    /** "HH:mm" → that clock time on [now]'s date, or null if the string is malformed. */
    private fun scheduleTime(sched: ScheduledSession, now: LocalDateTime): LocalDateTime? {
        val parts = sched.time.split(':')
        if (parts.size != 2) return null
        val hour = parts[0].trim().toIntOrNull() ?: return null
        val minute = parts[1].trim().toIntOrNull() ?: return null
        // Out-of-range values return null instead of letting LocalTime.of throw, so a bad entry is
        // skipped and not fatal.
        if (hour !in 0..23 || minute !in 0..59) return null
        return LocalDateTime.of(now.toLocalDate(), LocalTime.of(hour, minute))
    }

    /** Start the water-break overlay when the timer comes due. Per-session, never auto-carried over. */
    fun checkWater(now: LocalDateTime) {
        val s = _session ?: return
        val due = s.nextWaterAt ?: return
        if (now < due) return
        // Never stack a new break over one already showing.
        if (host.waterBreakShowing) return
        // Hold the break during a call or while they are away from the keyboard.
        if (inCall() || idleSeconds() > 120) return
        // Reminders off, or two minutes or less left: no more breaks this session.
        if (s.config.waterReminderMinutes <= 0 || Duration.between(now, s.end).seconds <= 120) {
            s.nextWaterAt = null
            Session.save(s)
            return
        }
        // The next break is counted from when this one is shown, not from when it was due, so held
        // breaks don't bunch up.
        s.nextWaterAt = now.plusSeconds((s.config.waterReminderMinutes * 60).toLong())
        Session.save(s)
        val note = Content.randomWaterNote()
        host.showWaterBreak(note, s.waterGlasses ?: 0)
        host.playSound("water")
    }

    /** They tapped the mug. */
    fun drankWater() {
        // The overlay is closed even with no session, so a stray overlay can always be dismissed.
        host.closeWaterBreak()
        val s = _session ?: return
        s.waterGlasses = (s.waterGlasses ?: 0) + 1
        Session.save(s)
        host.showBanner("💧  Nice. Next water break in ${Fmt.minutes(s.config.waterReminderMinutes)}.", seconds = 3.0)
    }

    /** They don't want one yet — back in five, without losing the count. */
    fun snoozeWater() {
        host.closeWaterBreak()
        val s = _session ?: return
        // Snoozing moves only the due time; the glass count is untouched.
        s.nextWaterAt = now.plusMinutes(5)
        Session.save(s)
    }

    /**
     * Save settings (never mid-session) and, if the room code changed, leave the old room and post
     * presence at the new code right away rather than on the next tick.
     */
    fun apply(cfg: Config) {
        if (_session != null) return
        // Room codes are compared after normalizing, so an edit that normalizes to the same code
        // neither leaves nor rejoins.
        val fromCode = StudyRoom.normalize(config.roomCode)
        // save() first: a throw must leave the in-memory config untouched.
        cfg.save()
        config = cfg
        configStamp = AppFiles.stamp(Config.FILE)

        val toCode = StudyRoom.normalize(cfg.roomCode)
        if (fromCode != toCode) {
            // An empty old code means no room was joined, so there is nothing to leave.
            if (fromCode.isNotEmpty()) room?.leave(fromCode)
            room?.beatNow(cfg, null, Records.minutesToday(now), now)
        }
        AppLog.write("settings saved")
        host.refresh()
    }
}
