/*
 * Serializable Czech and English variants of one text, each possibly null.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
data class BilingualText(val czech: String?, val english: String?)
