/*
 * Holds one assignment's name, id, deadlines and optional points gained as a kotlinx-serializable
 * value.
 */
package soldafen

import kotlinx.serialization.Serializable

@Serializable
data class Assignment (
        val name: String,
        val id: String,
        val deadlines: List<Deadline>,
        val pointsGained: Double?
)
