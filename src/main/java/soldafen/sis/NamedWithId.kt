package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Stores something's [name] and unique identifier.
 */
@Serializable
data class NamedWithId(
    val name: String,
    val id: String,
)
