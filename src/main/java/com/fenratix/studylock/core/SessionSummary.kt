/*
 * Groups a session's values with streak and today fields, and carries no serialization annotation.
 */
package com.fenratix.studylock.core

import java.time.LocalDateTime

data class SessionSummary(
    val minutes: Double,
    val subject: String,
    val glasses: Int,
    val streak: Int,
    val today: Double,
    val endedEarly: Boolean,
    val date: LocalDateTime,
)
