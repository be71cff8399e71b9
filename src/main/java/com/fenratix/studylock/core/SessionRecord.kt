/*
 * Holds one study session as serializable data, with its start time encoded through
 * LocalDateTimeIso.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * The defaults let records that omit subject, glasses or endedEarly still decode.
 */
@Serializable
data class SessionRecord(
    @Serializable(with = LocalDateTimeIso::class) val start: LocalDateTime,
    val minutes: Double,
    val subject: String = "",
    val glasses: Int = 0,
    val endedEarly: Boolean = false,
)
