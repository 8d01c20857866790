/*
 * Holds one scheduled class as an immutable record for kotlinx.serialization, covering its
 * subject, type, weeks, weekday, start time, room, duration, teachers, student groups, notes and
 * enrollment counts.
 */
package soldafen.sis

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalTime
import kotlinx.serialization.Serializable
import soldafen.DurationAsSecondsSerializer
import soldafen.LocalTimeAsStringSerializer

/**
 * The start time is encoded by LocalTimeAsStringSerializer and the duration by
 * DurationAsSecondsSerializer, so those serializers fix how both appear when encoded; the other
 * properties use the plugin's default encoding.
 */
@Serializable
data class ScheduledClassDetail(
    val id: String,
    val subId: String,
    val subject: NamedWithId,
    val type: ClassType,
    val scheduledWeeks: ScheduledWeeks,
    val weekday: DayOfWeek,
    @Serializable(LocalTimeAsStringSerializer::class)
    val startTime: LocalTime,
    val room: String?,
    @Serializable(DurationAsSecondsSerializer::class)
    val duration: Duration,
    val teachers: List<NamedWithId>,
    val studentGroups: List<StudentGroup>,
    val language: String,
    val publicNote: String?,
    val privateNote: String?,
    val studentCount: Int,
    val maxStudentCount: Int?,
    val electronicEnrollment: Boolean?,
    val userMetadata: String?,
    val schedulingState: String?,
    val departmentName: String,
    val followUpClassId: String?
)
