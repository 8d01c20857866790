/*
 * Serializable set of four week patterns, encoded by constant name.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduledWeeks(
) {
    AllWeeks,
    EvenWeeks,
    OddWeeks,
    Irregular
}
