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
  // Only the username and password reach the CAS login and the stored state; the remaining lambda
  // arguments are always discarded.
  AccountLogin(
    accountService = AccountService.UkSis,
    accountLocator = AccountLocator.Singular,
    includeUrl = false,
    include2fa = true,
    performLogin = { username, password, _ -> SisClient(SisClient.Authentication.Cas(username, password)).login() },
    storeCredentials = { _, username, password, _ -> GlobalState.loginSis(username, password) },
  )
}
