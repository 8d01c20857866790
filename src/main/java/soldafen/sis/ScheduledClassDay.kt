/*
 * Describes one class meeting on a given date as plain data that kotlinx.serialization can encode,
 * with the date, start time and length each passed through its own custom serializer.
 */
package soldafen.sis

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.Serializable
import soldafen.DurationAsSecondsSerializer
import soldafen.LocalDateAsStringSerializer
import soldafen.LocalTimeAsStringSerializer

/**
 * Room is the only nullable field; teachers is held as one string.
 */
@Serializable
data class ScheduledClassDay(
    val id: String,
    val subId: String,
    val subjectId: String,
    val subjectName: String,
    val weekday: Int,
    @Serializable(with = LocalDateAsStringSerializer::class)
    val day: LocalDate,
    @Serializable(with = LocalTimeAsStringSerializer::class)
    val startTime: LocalTime,
    val room: String?,
    @Serializable(with = DurationAsSecondsSerializer::class)
    val duration: Duration,
    val teachers: String
)
