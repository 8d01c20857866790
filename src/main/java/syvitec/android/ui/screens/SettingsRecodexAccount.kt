/*
 * Renders the settings page for one Recodex account or for a new one. The content hands
 * AccountLogin a locator built from the account id, a check that signs in with CAS credentials,
 * and a callback that keeps a signed-in client in GlobalState. For a new account, the callback
 * swaps the top screen for one carrying the new id, so the page is drawn again with the course
 * mapping.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import soldafen.RecodexClient

import syvitec.android.AccountService
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.mediumPadding

@Composable
fun SettingsRecodexAccountHeader() {
    Text("Recodex Account")
}

@Composable
fun SettingsRecodexAccountContent(account: Long?) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // loginProc only checks the credentials by signing in; onLogin builds a second client,
        // signs in again and stores that client under the account id.
        AccountLogin(
            AccountService.Recodex,
            if (account == null) AccountLocator.NewAccount else AccountLocator.Id(account),
            canName = true,
            canUseCasCreds = true,
            loginProc =
                { username, password, _ ->
                    RecodexClient(RecodexClient.Authentication.Cas(
                        username,
                        password
                    )).login()
                },
            onLogin = { id, username, password, _ ->
                val client = RecodexClient(RecodexClient.Authentication.Cas(username, password))
                client.login()
                GlobalState.assignmentServices.put(id, client)
                if (account == null) {
                    // a new account was created
                    GlobalState.screenStack.swapTop(Screen.SettingsRecodexAccount(id))
                }
            }
        )
        // A null account has no id yet, so there is nothing to map courses against.
        if (account != null) {
            Divider(modifier = Modifier.padding(top = mediumPadding))
            // only display the mapping when the account exists
            CourseMapping(account)
        }
        SpacerMedium()
    }
}
