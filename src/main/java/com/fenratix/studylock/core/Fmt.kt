/*
 * Formats durations as short text: minutes as "min" or hours plus minutes, remaining seconds as
 * hours, rounded-up minutes or seconds, and whole numbers without ".0".
 */
package com.fenratix.studylock.core

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

object Fmt {
    fun minutes(minutes: Double): String {
        val m = minutes.roundToLong().toInt()
        if (m < 60) return "${m} min"
        val h = m / 60
        val r = m % 60
        return if (r == 0) "${h}h" else "${h}h ${r}m"
    }

    fun remaining(seconds: Double): String {
        // Negatives clamp to 0s; 61.2 rounds up to 62, shown as "2m".
        val s = max(0, ceil(seconds).toInt())
        return when {
            s >= 3600 -> "${s / 3600}h ${s % 3600 / 60}m"
            // Partial minutes round up.
            s >= 60 -> "${(s + 59) / 60}m"
            else -> "${s}s"
        }
    }

    fun number(d: Double): String =
        if (d == floor(d)) d.toLong().toString() else d.toString()
}
