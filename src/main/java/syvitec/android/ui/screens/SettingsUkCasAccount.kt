package syvitec.android.ui.screens

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import soldafen.sis.SisClient

import syvitec.android.AccountService

@Composable
fun SettingsUkCasAccountHeader() {
    Text("UK CAS Account")
}

@Composable
fun SettingsUkCasAccountContent() {
    // There is one UK CAS account, with no name and no option to borrow CAS credentials. Login
    // only checks the credentials, and success registers nothing.
    AccountLogin(
        AccountService.UkCas,
        AccountLocator.Singular,
        canName = false,
        canUseCasCreds = false,
        loginProc =
            { username, password, _ ->
                SisClient(SisClient.Authentication.Cas(
                    username,
                    password
                )).login()
            },
        onLogin = { _, _, _, _ -> }
    )
}
