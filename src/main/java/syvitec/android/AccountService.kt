/*
 * Lists the supported account services and maps each one to the name shown to the user.
 */
package syvitec.android

enum class AccountService {
    UkCas,
    UkSis,
    PostalOwl,
    Recodex,
    Moodle,
    ;

    fun displayName(): String {
        return when (this) {
            UkCas -> "CAS UK"
            UkSis -> "SIS UK"
            PostalOwl -> "Postal Owl"
            Recodex -> "Recodex"
            Moodle -> "Moodle"
        }
    }
}
