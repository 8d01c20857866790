/*
 * Serializable record of one post: author, optional posting time and text body.
 */
package soldafen

import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable()
data class Post(val author: String?, @Serializable(with = LocalDateTimeAsStringSerializer::class) val postedOn: LocalDateTime?, val body: String) {}
