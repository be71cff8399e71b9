/*
 * Serializable record of a requested start: its time, its length in minutes and an optional
 * profile ID.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class PendingStart(
    @Serializable(with = LocalDateTimeIso::class)
    val at: LocalDateTime,
    val minutes: Double,
    val profileID: String? = null,
)
