package soldafen.sis

import java.time.LocalDate
import kotlinx.serialization.Serializable
import soldafen.LocalDateAsStringSerializer

/**
  * Informace o uživateli.
  */
@Serializable
data class UserInfo(
    val surname: String?,
    val firstName: String?,
    val middleName: String?,
    val maidenName: String?,

    /**
      * Akademický titul před jménem
      */
    val degreePrefix: String?,

    /**
      * Akademický titul za jménem
      */
    val degreeSuffix: String?,

    /**
      * Seznam adres.
      */
    val addresses: List<String>,

    /**
      * Kontaktní adresa.
      */
    val contactAddress: String?,

    val dormitory: String?,
    val dormitoryRoom: String?,

    val phoneNums: List<String>,
    val mobilePhoneNum: String?,
    val personalEmail: String?,
    val website: String?,

    val bankAccount: String?,
    val bankAccountSpecificSymbol: String?,

    val personId: Int?,
    val badgeId: String?,
    val badgeStatus: String?,
    val login: String?,
    val faculty: String?,
    val studyProgramme: String?,
    val studyPlan: String?,
    val studyDiscipline: String?,
    val year: Int?,
    /**
      * Číslo studijní skupiny.
      */
    val studyGroup: Int?,
    val studyDegree: String?,
    val studyForm: String?,
    val studyStatus: String?,
    val studyStatusValidity: String?,
    @Serializable(with = LocalDateAsStringSerializer::class)
    val enrolmentDate: LocalDate?,
    val authentication: String?
)
