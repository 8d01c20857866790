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
    // There is one UK CAS account, with no address or semester option. Login only checks the
    // credentials, and success registers nothing.
    AccountLogin(
        AccountService.UkCas,
        AccountLocator.Singular,
        withAddressParam = false,
        withDifferentSemester = false,
        loginFn =
            { username, password, _ ->
                SisClient(SisClient.Authentication.Cas(
                    username,
                    password
                )).login()
            },
        onSuccessfulLogin = { _, _, _, _ -> }
    )
}
