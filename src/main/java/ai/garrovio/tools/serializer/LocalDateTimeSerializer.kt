package ai.garrovio.tools.serializer

import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Any unreadable input becomes the current UTC time instead of an error, so a bad value cannot be
 * told apart from a fresh one.
 */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override fun deserialize(decoder: Decoder): LocalDateTime =
        try {
            decoder.decodeString().parseLocalDateTime()
        } catch (e: Throwable) {
            LocalDateTime.now(ZoneOffset.UTC)
        }

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.format())
    }

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)
}
