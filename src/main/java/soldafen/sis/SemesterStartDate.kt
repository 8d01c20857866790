/*
 * Pairs an academic year and semester with the date and time that semester starts.
 */
package soldafen.sis

import java.time.LocalDateTime

import kotlinx.serialization.Serializable

import soldafen.LocalDateTimeAsStringSerializer

/**
 * The date field is serialized through LocalDateTimeAsStringSerializer.
 */
@Serializable
data class SemesterStartDate(
    val academicYear: AcademicYear,
    val semester: Semester,
    @Serializable(with = LocalDateTimeAsStringSerializer::class) val date: LocalDateTime,
)
