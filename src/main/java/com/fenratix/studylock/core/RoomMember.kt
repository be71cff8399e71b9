/*
 * Serializable snapshot of one room member; every field has a default, so keys missing from the
 * input decode to those values.
 */
package com.fenratix.studylock.core

import com.fenratix.lockkit.LocalDateTimeIso
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * The until field uses LocalDateTimeIso because kotlinx.serialization has no built-in serializer
 * for java.time types.
 */
@Serializable
data class RoomMember(
    val name: String = "",
    val state: String = "idle",
    @Serializable(LocalDateTimeIso::class)
    val until: LocalDateTime? = null,
    val todayMin: Int = 0,
    val me: Boolean = false,
)
