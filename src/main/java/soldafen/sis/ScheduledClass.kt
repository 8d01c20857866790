package soldafen.sis

import java.time.Duration
import java.time.LocalTime
import kotlinx.serialization.Serializable
import soldafen.DurationAsSecondsSerializer
import soldafen.LocalTimeAsStringSerializer

/** Representation of a class with a weekday, time, week pattern and teacher(s). */
@Serializable
data class ScheduledClass(
        val id: String,
        val subId: String,

        val subjectId: String,
        val subjectName: String,

        val weekday: Int?,

        @Serializable(with = LocalTimeAsStringSerializer::class)
        val startTime: LocalTime?,

        val room: String?,

        @Serializable(with = DurationAsSecondsSerializer::class)
        val duration: Duration?,

        val firstWeek: Int?,
        val firstWeekOneShot: Int?,
        val weekCount: Int?,

        val scheduledWeeks: ScheduledWeeks,

        val teachers: String,
)
