/*
 * Lists the kinds of completion requirement; kotlinx.serialization encodes each entry by its name
 * by default, so renaming an entry changes the serialized data.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Completion requirements.
 */
@Serializable
enum class CompletionRequirements {
    FinalExam,
    Credit,
    ClassifiedCredit,
    MaybeFinalExamAndCredit,
    FinalExamAndCredit,
    DoctoralExam,
    Colloquium,
    ColloquiumAndFinalExam,
    Thesis,
    Dissertation,
    RigorousThesis,
    DoctoralStudyEvaluation,
    RigorousExam,
    KlauzurniPrace,
    Other,
    Unspecified,
}
