/*
 * Schedules wake-up alarms through AlarmManager as an alarm clock, an exact alarm or an inexact
 * one, depending on the request and on whether exact alarms are permitted. set checks canExact
 * again each time it picks a branch.
 */
package com.fenratix.lockkit

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/** AlarmManager wrapper that uses exact alarms when they are allowed and falls back to
 *  inexact ones otherwise. */
object Alarms {
    /**
     * Below Android 12 (S) exact alarms need no permission check, so this returns true there.
     */
    fun canExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    fun set(
        ctx: Context,
        atMillis: Long,
        operation: PendingIntent,
        alarmClock: Boolean = false,
        show: PendingIntent? = null,
    ) {
        // Nothing is scheduled, and no error is raised, when the AlarmManager service is
        // unavailable.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        try {
            when {
                // An alarm-clock request without exact permission drops to the inexact branch;
                // show falls back to operation as the clock's display intent.
                alarmClock && canExact(ctx) ->
                    am.setAlarmClock(
                        AlarmManager.AlarmClockInfo(atMillis, show ?: operation),
                        operation,
                    )
                canExact(ctx) ->
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation)
                else ->
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation)
            }
        } catch (_: SecurityException) {
            // Exact scheduling was refused; fall back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation)
        }
    }

    fun cancel(ctx: Context, operation: PendingIntent) {
        // Does nothing when the AlarmManager service is unavailable.
        ctx.getSystemService(AlarmManager::class.java)?.cancel(operation)
    }
}
