package soldafen.sis

import kotlinx.serialization.Serializable

/** Data that only makes sense in the context of a semester */
@Serializable
data class SemesterSpecificSubjectInfo(
        val lectureBlocks: Int,
        val seminarBlocks: Int,
        val requirements: CompletionRequirements?,
)
