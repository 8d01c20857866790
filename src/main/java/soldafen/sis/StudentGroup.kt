/*
 * Holds a student group's nullable identifiers and year as an immutable value that
 * kotlinx.serialization can encode.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * No field has a default, so default decoding needs every key present, though each may be null.
 */
@Serializable
data class StudentGroup(
    val kindId: String?,
    val programmeId: String?,
    val year: Int?,
    val disciplineId: String?,
    val specialisationId: String?,
    val parallelGroupId: String?,
    val studyGroupId: String?,
    val teachingMethodId: String?
)
