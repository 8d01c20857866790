/*
 * Stores a LocalDateTime as ISO date-and-time text without zone or offset, and parses it back into
 * the same local value.
 */
package soldafen

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LocalDateTimeAsStringSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)
    val formatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        // Seconds are always printed, but the fraction of a second only when it is nonzero, with
        // up to nine digits.
        encoder.encodeString(value.format(formatter))
    }

    override fun deserialize(decoder: Decoder): LocalDateTime {
        // LocalDateTime.parse defaults to ISO_LOCAL_DATE_TIME, so it accepts what serialize
        // writes; text carrying an offset or zone throws DateTimeParseException.
        return LocalDateTime.parse(decoder.decodeString())
    }
}
