package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Faculty.
 */
@Serializable
data class LocalFaculty(
    /**
     * Unique identifier.
     */
    val id: String,
    /**
     * Full name.
     */
    val name: String,
    val shortName: String?,
)
