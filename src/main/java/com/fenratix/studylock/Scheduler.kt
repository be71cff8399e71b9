package com.fenratix.studylock

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenratix.lockkit.Alarms
import java.time.ZoneId

/** Keeps one alarm set for the engine's next wake-up; the alarm ticks the engine. */
object Scheduler {
    fun sync(ctx: Context) {
        val app = StudyApp.get(ctx)
        val operation = PendingIntent.getBroadcast(app, 0, Intent(app, Receiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val wake = app.engine.nextWake()
        if (wake == null) Alarms.cancel(app, operation)
        else Alarms.set(app, wake.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), operation)
    }

    /** Ends sessions, fires water breaks and opens scheduled sessions, then sets the next alarm. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            StudyApp.get(context).engine.tick()
            sync(context)
        }
    }
}
