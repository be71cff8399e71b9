package com.fenratix.studylock.core

import java.time.LocalDateTime

/**
 * What [StudyEngine] needs from its platform shell.
 *
 * Every visual consequence of an engine event — a banner, the completion screen, the water-break
 * overlay, opening a URL, playing a sound, refreshing the status line — is reached through this
 * interface. Each platform implements it and decides how it looks, while the engine owns when and why.
 */
interface StudyHost {

    /** A short message for a few seconds — app blocked, water logged, block started. */
    fun showBanner(message: String, seconds: Double)

    /** The session just ended — show what was earned (streak, today). */
    fun showCompletion(summary: SessionSummary)

    /** Bring up the "choose how long this time" window. [autoStartAt] set means it was scheduled. */
    fun openStart(minutes: Double, profileId: String?, autoStartAt: LocalDateTime?)

    /** Open [url] in the browser named by [cfg] — the host owns the browser wiring. */
    fun openUrl(url: String, cfg: Config)

    /** Is the "choose how long this time" window open right now? Scheduled openings wait while it is. */
    val startWindowOpen: Boolean

    /** A session has just started. Lets the host close any stale start window. */
    fun sessionStarting()

    /** Is the water-break overlay up? The engine holds a new break until it closes. */
    val waterBreakShowing: Boolean

    /** Show the water-break overlay with [note], [glassesSoFar] banked this session. */
    fun showWaterBreak(note: WaterNote, glassesSoFar: Int)

    /** Close the water-break overlay if it is showing — a session ended under one, or they snoozed. */
    fun closeWaterBreak()

    /** Play a named sound effect ("start", "end", "water"). */
    fun playSound(name: String)

    /** The state changed; re-render the status line. */
    fun refresh()
}
