/*
 * Serializable grouping of assignments under a name that may be null.
 */
package soldafen

import kotlinx.serialization.Serializable

@Serializable
data class AssignmentGroup (
        val name: String?,
        val assignments: List<Assignment>
)
