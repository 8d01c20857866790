/*
 * Builds the settings screen for a Postal Owl account, which either creates a new account when the
 * id is null or edits an existing one. A scrollable column holds an AccountLogin form. Its login
 * procedure logs in a client built from the entered credentials. Its onLogin callback logs in a
 * second client and stores it in GlobalState.assignmentServices under the account id. Course
 * mapping is shown only when an account id exists.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import soldafen.PostalOwlClient
import syvitec.android.AccountService
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.mediumPadding

@Composable
fun SettingsPostalOwlAccountHeader() {
    Text("Postal Owl Account")
}

@Composable
fun SettingsPostalOwlAccountContent(accountId: Long?) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // A null id selects AccountLocator.NewAccount; for example, accountId 7 gives
        // AccountLocator.Id(7).
        val locator = if (accountId == null) AccountLocator.NewAccount else AccountLocator.Id(accountId)

        // onLogin logs in a fresh client and registers it in assignmentServices under the
        // account id.
        AccountLogin(
            service = AccountService.PostalOwl,
            locator,
            canName = true,
            canUseCasCreds = true,
            loginProc = { username, password, _ ->
                PostalOwlClient(username, password).login()
            },
            onLogin = { id, username, password, _ ->
                val client = PostalOwlClient(username, password)
                client.login()

                GlobalState.assignmentServices.put(
                    id,
                    client
                )

                // A newly created account replaces the "new account" screen with its own settings screen
                if (accountId == null) {
                    GlobalState.screenStack.swapTop(Screen.SettingsPostalOwlAccount(id))
                }
            }
        )

        // CourseMapping needs a concrete id, so it is hidden while a new account is being created
        // and appears on the settings screen that swapTop puts in place.
        if (accountId != null) {
            Divider(modifier = Modifier.padding(top = mediumPadding))
            CourseMapping(accountId)
        }

        SpacerMedium()
    }
}
