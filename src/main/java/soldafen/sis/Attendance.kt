/*
 * Models attendance capacity as a fixed people limit, no limit, or unspecified, all serializable
 * as one sealed hierarchy.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
sealed class Attendance {
    @Serializable
    data class Limited(val people: Int) : Attendance()

    @Serializable
    object Unlimited : Attendance()

    @Serializable
    object Unspecified : Attendance()
}
