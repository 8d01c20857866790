package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Represents group of requisites
 *
 * @property minPoints Minimum points required from whole group
 * @property subjects Subjects involved
 */
@Serializable
data class RequisiteGroup(
    val minPoints: Int,

    val subjects: List<RequisiteSubject>
)
