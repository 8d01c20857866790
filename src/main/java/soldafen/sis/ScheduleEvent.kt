/*
 * Holds one schedule entry as a serializable value; the start and end times are serialized with
 * LocalDateTimeAsStringSerializer, and only the note may be null.
 */
package soldafen.sis

import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import soldafen.LocalDateTimeAsStringSerializer

@Serializable
data class ScheduleEvent(
    @Serializable(with = LocalDateTimeAsStringSerializer::class)
    val from: LocalDateTime,
    @Serializable(with = LocalDateTimeAsStringSerializer::class)
    val to: LocalDateTime,
    val facultyName: String,
    val typeName: String,
    val note: String?
)
