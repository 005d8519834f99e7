/*
 * Lets kotlinx.serialization write a LocalDateTime as a string through format() and read it back
 * through parseLocalDateTime(), so both directions share one pattern.
 */
package ai.garrovio.tools.serializer

import java.time.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Any unreadable input is a [SerializationException] that carries the parse error as its cause.
 */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override fun deserialize(decoder: Decoder): LocalDateTime =
        try {
            decoder.decodeString().parseLocalDateTime()
        } catch (e: Throwable) {
            throw SerializationException("Unreadable LocalDateTime: ${e.message}", e)
        }

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.format())
    }

    /**
     * This is a getter, so each access builds a new descriptor. Declaring a STRING primitive makes
     * formats treat the value as plain text.
     */
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)
}
