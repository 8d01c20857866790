/*
 * Kinds of timetable entries, from regular lectures and seminars to reservations and scheduling
 * states.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the serialized form.
 */
@Serializable
enum class ClassType {
    Lecture,
    Seminar,
    BlockLecture,
    BlockSeminar,
    IrregularLecture,
    IrregularSeminar,
    Preparation,
    NonVerifiedLecture,
    NonVerifiedSeminar,
    Reservation,
    RepeatReservation,
    SemestralReservation,
    ToScheduleNotWanted,
    ToScheduleNotCompatible,
    ToSchedulePossible,
    ToScheduleNotEnrolled, // do rozvrhu - nejsem zapsán
    ToScheduleNotPossible,
    Consultation, // konzultace
    NewlyAdded, // nově přidaný rozvrh
}
