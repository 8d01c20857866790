/*
 * Shows the signed-in user's SIS profile as a scrolling column of labeled rows. WithCachedResource
 * hands the lambda the cached self info from SisStore, and each field becomes one LabeledValue,
 * with missing or empty fields passed as null.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import syvitec.android.SisStore
import syvitec.android.ui.LabeledValue
import syvitec.android.ui.WithCachedResource
import syvitec.android.ui.screenPadding

@Composable
fun SisUserInfoHeader() {
  Text("User Info")
}

@Composable
fun SisUserInfoContent() {
  WithCachedResource(SisStore.selfUserInfoCached) { info ->
    Column(Modifier.verticalScroll(rememberScrollState()).padding(screenPadding)) {
      // listOfNotNull drops absent name parts before joining with spaces, so prefix null, first
      // name "A", surname "B" and no others gives "A B"; ifBlank turns a result with no parts into
      // null.
      LabeledValue("Name", listOfNotNull(info.degreePrefix, info.firstName, info.middleName, info.surname, info.degreeSuffix)
        .joinToString(" ").ifBlank { null })
      LabeledValue("Maiden name", info.maidenName)
      LabeledValue("Login", info.login)
      // Non-string fields are converted with ?.toString(), so a missing value stays null instead
      // of becoming the text "null".
      LabeledValue("Person ID", info.personId?.toString())
      // Addresses are listed one per line; an empty list joins to an empty string, which ifEmpty
      // maps to null.
      LabeledValue("Addresses", info.addresses.joinToString("\n").ifEmpty { null })
      LabeledValue("Contact address", info.contactAddress)
      LabeledValue("Dormitory", info.dormitory)
      LabeledValue("Dormitory room", info.dormitoryRoom)
      // Phone numbers get the same one-per-line treatment, with an empty list also becoming null.
      LabeledValue("Phone numbers", info.phoneNums.joinToString("\n").ifEmpty { null })
      LabeledValue("Mobile phone", info.mobilePhoneNum)
      LabeledValue("Personal e-mail", info.personalEmail)
      LabeledValue("Website", info.website)
      LabeledValue("Bank account", info.bankAccount)
      LabeledValue("Specific symbol", info.bankAccountSpecificSymbol)
      LabeledValue("Badge ID", info.badgeId)
      LabeledValue("Badge status", info.badgeStatus)
      LabeledValue("Faculty", info.faculty)
      LabeledValue("Study programme", info.studyProgramme)
      LabeledValue("Study plan", info.studyPlan)
      LabeledValue("Study discipline", info.studyDiscipline)
      LabeledValue("Year", info.year?.toString())
      LabeledValue("Study group", info.studyGroup?.toString())
      LabeledValue("Study degree", info.studyDegree)
      LabeledValue("Study form", info.studyForm)
      LabeledValue("Study status", info.studyStatus)
      LabeledValue("Study status validity", info.studyStatusValidity)
      LabeledValue("Enrolment date", info.enrolmentDate?.toString())
      LabeledValue("Authentication", info.authentication)
    }
  }
}
