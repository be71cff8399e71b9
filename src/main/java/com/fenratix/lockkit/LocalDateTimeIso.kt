/*
 * Lets kotlinx.serialization store LocalDateTime as a string through Iso: serialize reads the
 * value in the system zone and writes UTC to whole seconds, and deserialize converts back to the
 * system zone.
 */
package com.fenratix.lockkit

import java.time.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes LocalDateTime as a UTC ISO-8601 string. */
object LocalDateTimeIso : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalDateTimeIso", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalDateTime) = encoder.encodeString(Iso.format(value))
    /**
     * Iso.parse returns null for blank or unparseable text; that null becomes a
     * SerializationException, so a bad field fails the whole decode.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime =
        Iso.parse(decoder.decodeString()) ?: throw SerializationException("bad date")
}
