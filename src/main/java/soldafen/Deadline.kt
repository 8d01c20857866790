/*
 * Serializable deadline pairing a local date-time, kept as ISO text, with maximum points.
 */
package soldafen

import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class Deadline(
    @Serializable(LocalDateTimeAsStringSerializer::class)
    val dateTime: LocalDateTime,
    val pointsMax: Double
)
