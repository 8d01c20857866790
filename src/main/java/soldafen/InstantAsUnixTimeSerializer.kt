/*
 * Writes a java.time.Instant as a long count of Unix epoch seconds and rebuilds it from that count
 * when reading.
 */
package soldafen

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantAsUnixTimeSerializer : KSerializer<java.time.Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Instant", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: java.time.Instant) {
        // epochSecond rounds down to whole seconds, so any fraction is lost: 1.9 s after the epoch
        // is written as 1 and read back as exactly 1 s.
        encoder.encodeLong(value.epochSecond)
    }

    override fun deserialize(decoder: Decoder): java.time.Instant = java.time.Instant.ofEpochSecond(decoder.decodeLong())
}
