package soldafen.sis

import java.time.LocalDate
import kotlinx.serialization.Serializable
import soldafen.LocalDateAsStringSerializer

/**
 * All four dates go through LocalDateAsStringSerializer, so they are stored and sent as strings.
 * Only terminationDate, terminationType, toDate and unpaidStudyPeriod may be null; every other
 * field must always have a value.
 */
@Serializable
public data class StudyEnrollment(
	/** Katedra */
	val school: String,
	/** Fakulta */
	val faculty: String,
	/** Datum přijetí ke studiu */
	// TODO není null ale asi možná řešit?
	@Serializable(LocalDateAsStringSerializer::class)
	val enrollmentDate: LocalDate,
	/** ID programu */
	val programmeId: String,
	/** Stupeň studia */
	val studyDegree: String,
	/** Standardní délka studia */
	val standardStudyLength: Int,
	/** Datum ukončení studia */
	@Serializable(LocalDateAsStringSerializer::class)
	val terminationDate: LocalDate?,
	/** Důvod ukončení */
	val terminationType: String?,
	/** Otevřeno od */
	@Serializable(LocalDateAsStringSerializer::class)
	val fromDate: LocalDate,
	/** Otevřeno do */
	@Serializable(LocalDateAsStringSerializer::class)
	val toDate: LocalDate?,
	/** Studijní obor */
	val disciplines: List<String>,
	/** Stav studia */
	val status: String,
	/** Způsob financování */
	val form: String,
	/** Nezaplacené předměty z období */
	val unpaidStudyPeriod: String?,
)
