/*
 * Compose UI for adding or editing a Moodle account. The content seeds a server URL field, then
 * hands AccountLogin a credential check, a post-save step, the URL as the account's extra value,
 * and the URL field itself. After saving, a logged-in MoodleClient is stored in
 * GlobalState.assignmentServices, and a new account's screen is swapped for its edit screen.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import soldafen.AuthenticationFailureException
import soldafen.MoodleClient
import syvitec.android.AccountService
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.mediumPadding

@Composable
fun SettingsMoodleAccountHeader() {
    Text("Moodle Account")
}

@Composable
fun SettingsMoodleAccountContent(accountId: Long?) {
    // When editing, the URL starts from the stored account's extra column; rememberSaveable runs
    // this query only on first composition, so edits survive recomposition.
    var serverUrl by rememberSaveable { mutableStateOf(if(accountId==null) "" else GlobalState.database!!.accountQueries.selectById(accountId).executeAsOne().extra!!) }

    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // The check lambda turns any exception from login into AuthenticationFailureException.
        AccountLogin(
            AccountService.Moodle, if(accountId == null) AccountLocator.NewAccount else AccountLocator.Id(accountId),
            canName = true, canUseCasCreds = true, {username, password, extra ->
                try { MoodleClient(extra, username, password).login() } catch(e: Exception) { throw AuthenticationFailureException() }
            }, { newAccountId, username, password, extra ->
                val moodleClient = MoodleClient(extra, username, password)
                moodleClient.login()
                // Registers the client under the saved account id, replacing any earlier entry.
                GlobalState.assignmentServices[newAccountId] = moodleClient
                if(accountId == null)
                    // Only for a new account: reopens this screen with the new id, so course
                    // mapping appears.
                    GlobalState.screenStack.swapTop(Screen.SettingsMoodleAccount(newAccountId))
            }, {
                // This URL becomes the extra passed to MoodleClient as its first argument.
                serverUrl
            }, {
                TextField(serverUrl, { serverUrl = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Server URL") })
            }
        )

        // Course mapping needs a stored account id, so it is hidden until the account is saved.
        if(accountId != null) {
            Divider(modifier = Modifier.padding(top = mediumPadding))
            CourseMapping(accountId)
        }
        SpacerMedium()
    }
}
