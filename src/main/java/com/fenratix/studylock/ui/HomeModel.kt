package com.fenratix.studylock.ui

import com.fenratix.studylock.core.RoomMember

import java.time.LocalDateTime

/** Everything the home screen shows. */
data class HomeModel(
    val now: LocalDateTime,
    val browser: String,
    val lastMinutes: Double,
    val lastSubject: String,
    val durations: List<Double>,
    val today: Double,
    val week: Double,
    val streak: Int,
    val bySubject: List<Pair<String, Double>>,
    val roomCode: String,
    val room: List<RoomMember>,
    val roomError: String?,
    val nextSchedule: Pair<LocalDateTime, Double>?,
    val needsSetup: Boolean,
)
