package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Represents requisite subject in subject requisites of other subject
 *
 * @property name Subject name
 * @property id Subject ID
 * @property points Points for this subject
 */
@Serializable
data class RequisiteSubject(
    val name: String,

    val id: String,

    val points: Int
)
