/*
 * Converts a java.time.Duration to and from one long count of whole seconds, so it can be written
 * as a plain JSON number.
 */
package soldafen

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DurationAsSecondsSerializer : KSerializer<java.time.Duration> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Duration", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: java.time.Duration) {
        // Duration.seconds leaves out the nanosecond part, so 1.5 s is written as 1 and reads back
        // as 1 s.
        encoder.encodeLong(value.seconds)
    }

    override fun deserialize(decoder: Decoder): java.time.Duration = java.time.Duration.ofSeconds(decoder.decodeLong())
}
