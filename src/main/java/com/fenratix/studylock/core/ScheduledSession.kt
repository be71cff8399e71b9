/*
 * Serializable, mutable record of a scheduled session's weekdays, start time, length in minutes
 * and optional profile.
 */
package com.fenratix.studylock.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding may omit any of them; a missing id is filled by calling
 * Ids.new().
 */
@Serializable
data class ScheduledSession(
    var id: String = Ids.new(),
    var weekdays: List<Int> = listOf(2, 3, 4, 5, 6),
    var time: String = "21:00",
    var minutes: Double = 50.0,
    var profileID: String? = null
)
