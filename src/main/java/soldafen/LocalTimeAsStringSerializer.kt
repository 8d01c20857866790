/*
 * Converts LocalTime values to and from a bare string for kotlinx.serialization, such as 09:30:15.
 * Writing uses the ISO local time formatter. Reading uses LocalTime.parse, whose default pattern
 * is also ISO, so the two directions agree.
 */
package soldafen

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [LocalTime] as a string in ISO local time format.
 */
object LocalTimeAsStringSerializer : KSerializer<LocalTime> {
    /**
     * Declared as a primitive string, so formats such as JSON write a plain string, not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalTime", PrimitiveKind.STRING)

    val formatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME

    override fun serialize(encoder: Encoder, value: LocalTime) {
        encoder.encodeString(value.format(formatter))
    }

    override fun deserialize(decoder: Decoder): LocalTime {
        return LocalTime.parse(decoder.decodeString())
    }
}
