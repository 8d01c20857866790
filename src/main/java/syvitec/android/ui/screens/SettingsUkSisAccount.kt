/*
 * Builds the header and body of the UK SIS account settings screen; the body gives AccountLogin a
 * check that logs in a SisClient using CAS credentials, then records the username and password
 * through GlobalState.loginSis.
 */
package syvitec.android.ui.screens

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import soldafen.sis.SisClient
import syvitec.android.AccountService
import syvitec.android.ui.GlobalState

@Composable
fun SettingsUkSisAccountHeader() {
  Text("UK SIS Account")
}

@Composable
fun SettingsUkSisAccountContent() {
  AccountLogin(
    service = AccountService.UkSis,
    locator = AccountLocator.Singular,
    canName = false,
    canUseCasCreds = true,
    loginProc = { username, password, _ -> SisClient(SisClient.Authentication.Cas(username, password)).login() },
    onLogin = { _, username, password, _ -> GlobalState.loginSis(username, password) },
  )
}
