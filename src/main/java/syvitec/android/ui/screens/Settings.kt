/*
 * Settings screens: a scrollable list of account links and a shared login form for one account of
 * a given service. Each link pushes its Screen onto GlobalState.screenStack. AccountLogin uses
 * getAccountByLocator to load the stored account, and, when allowed, the single UK CAS account. It
 * seeds saveable form state from these rows and starts a login check at once unless the account is
 * already in GlobalState.assignmentServices. Pressing "Log in" runs the injected loginProc in a
 * coroutine. Only after a LoggedIn result does it update or insert the account row and call
 * onLogin; GlobalState.database must already be set.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import soldafen.AuthenticationFailureException
import syvitec.AccountsWithResolvedCreds
import syvitec.android.AccountService
import syvitec.android.ui.GlobalState
import syvitec.android.ui.LabeledCheckbox
import syvitec.android.ui.Recomputable
import syvitec.android.ui.Screen
import syvitec.android.ui.SpacerMedium
import syvitec.android.ui.SpacerSmall
import syvitec.android.ui.greyText
import syvitec.android.ui.largePadding
import syvitec.android.ui.mediumPadding
import syvitec.android.ui.rememberRecomputable
import syvitec.android.ui.screenPadding
import syvitec.android.ui.typography

@Composable
fun SettingsHeader() {
    Text("Settings")
}

@Composable
fun SettingsContent() {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        SpacerSmall()
        Text(
            text = "Accounts",
            modifier = Modifier.padding(screenPadding),
            style = typography.h3
        )
        SpacerSmall()
        SettingsLink("UK CAS", Screen.SettingsUkCasAccount)
        SettingsLink("UK SIS", Screen.SettingsUkSisAccount)
        SettingsLink("Assignment Services", Screen.SettingsAssignmentAccounts)
    }
}

@Composable
fun SettingsLink(label: String, screen: Screen) {
    // clickable comes before padding in the modifier chain, so the padded area of the full-width
    // row responds to taps as well as the text.
    Box(
        modifier = Modifier
            .clickable(onClick = { GlobalState.screenStack.push(screen) })
            .fillMaxWidth()
            .padding(start = largePadding, top = mediumPadding, bottom = mediumPadding)
    ) {
        Text(label)
    }
}

/**
 * Services are matched by their toString() value against the stored service column. NewAccount
 * yields null, which callers treat as "no stored account". Singular returns the one row for the
 * service, and null when there are none or more than one.
 */
fun getAccountByLocator(service: AccountService, locator: AccountLocator): AccountsWithResolvedCreds? {
    return when (locator) {
        // New accounts are null
        is AccountLocator.NewAccount -> null
        is AccountLocator.Singular ->
            GlobalState.database!!.accountQueries.selectByService(service.toString()).executeAsList().singleOrNull()
        is AccountLocator.Id -> {
            // executeAsOne throws if no row has this ID. The service check then rejects a row that
            // belongs to a different service than the screen was opened for.
            val creds = GlobalState.database!!.accountQueries.selectById(locator.id).executeAsOne()
            if (creds.service != service.toString()) {
                throw Exception("""
                        Account login view called for ID ${locator.id} and
                        service $service, but found service ${creds.service}""".trimIndent())
            } else {
                creds
            }
        }
    }
}

@Composable
fun AccountLogin(
    service: AccountService,
    locator: AccountLocator,
    canName: Boolean,
    canUseCasCreds: Boolean,
    loginProc: (String, String, String) -> Unit,
    onLogin: (Long, String, String, String) -> Unit,
    getExtraData: () -> String = { "" },
    extraData: (@Composable () -> Unit)? = {},
) {
    // This is non-null exactly when canUseCasCreds is true, and every later casAccountFromDb!!
    // sits behind that flag.
    val casAccountFromDb: Recomputable<AccountsWithResolvedCreds?>? =
        if (canUseCasCreds) rememberRecomputable {
            getAccountByLocator(AccountService.UkCas, AccountLocator.Singular)
        } else null
    // Keyed on service and locator, so a different account or service reloads the row. recompute()
    // below reloads it after an insert.
    val accountFromDb = rememberRecomputable(service, locator) {
        getAccountByLocator(service, locator)
    }

    // rememberSaveable runs these initialisers only when the state is first created. A later
    // recompute of accountFromDb does not refill the fields.
    var name by rememberSaveable { mutableStateOf(accountFromDb.value?.name ?: "") }
    // Starts checked only when a CAS account exists and the stored account's useCredsFrom equals
    // its ID. For example, CAS row ID 3 with useCredsFrom 3 gives true, while useCredsFrom null
    // gives false.
    var useCasCreds by rememberSaveable {
        mutableStateOf(canUseCasCreds && casAccountFromDb!!.value != null
                && accountFromDb.value?.useCredsFrom == casAccountFromDb.value!!.id)
    }
    var username by rememberSaveable { mutableStateOf(accountFromDb.value?.username ?: "") }
    var password by rememberSaveable { mutableStateOf(accountFromDb.value?.password ?: "") }

    // Reports Checking at once, then the outcome of the login attempt once it finishes
    fun tryLogin(username: String, password: String, setter: (LoginState) -> Unit): Job {
        // Checking is set before the coroutine starts, so the state shows "Checking..." while
        // loginProc runs. The returned Job lets callers wait for the final state.
        setter(LoginState.Checking)
        return GlobalScope.launch {
            try {
                loginProc(username, password, getExtraData())
                setter(LoginState.LoggedIn)
            } catch (e: AuthenticationFailureException) {
                setter(LoginState.InvalidCreds)
            } catch (e: Exception) {
                // No network or a server error fails the check too (the Moodle screen reports any
                // failure so), rather than crashing the app with the state left at Checking.
                setter(LoginState.InvalidCreds)
            }
        }
    }

    // The setter passed to tryLogin writes straight into this MutableState, so the background
    // check updates the same state the UI reads. The check starts only when this state is first
    // created, not when a saved value is restored.
    var loginState by rememberSaveable {
        mutableStateOf(LoginState.Checking).apply {
            // An account whose ID is already a key in GlobalState.assignmentServices is shown as
            // logged in without calling loginProc again.
            if (locator is AccountLocator.Id && GlobalState.assignmentServices.containsKey(locator
                    .id)) {
                value = LoginState.LoggedIn
            } else {
                // With no stored account (a new account, or no single match), there is nothing to
                // check, so the state is NotSetUp.
                if (accountFromDb.value == null) {
                    value = LoginState.NotSetUp
                } else {
                    tryLogin(accountFromDb.value!!.username!!, accountFromDb.value!!.password!!) {
                        value = it
                    }
                }
            }
        }
    }

    Column(modifier = Modifier.padding(screenPadding)) {
        if (canName) {
            SpacerMedium()
            TextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
            )
        }
        SpacerMedium()
        Row {
            Text("State: ", color = greyText)
            Text(
                when (loginState) {
                    LoginState.NotSetUp -> "Not set up"
                    LoginState.Checking -> "Checking..."
                    LoginState.InvalidCreds -> "Invalid credentials!"
                    LoginState.LoggedIn -> "Logged in!"
                }
            )
        }
        // Passing null for extraData hides the slot together with its spacer; the default empty
        // lambda keeps the spacer.
        extraData?.let {
            SpacerMedium()
            it()
        }

        SpacerMedium()
        // The checkbox appears only when a CAS account exists, so useCasCreds cannot be switched
        // on without one.
        if (canUseCasCreds && casAccountFromDb!!.value != null) {
            LabeledCheckbox(
                label = "Use UK CAS credentials",
                checked = useCasCreds,
                onCheckedChange = {
                    useCasCreds = it
                },
            )
            SpacerSmall()
        }
        // The fields are only hidden while CAS credentials are in use; their typed values stay in
        // state if the box is unchecked.
        if (!useCasCreds) {
            TextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
            )
            SpacerSmall()
            TextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text("Password") },
            )
            SpacerSmall()
        }

        Button(onClick = {
            GlobalScope.launch {
                val database = GlobalState.database!!
                // A blank or disallowed name is stored as null rather than as an empty string.
                val name = if (canName && name.isNotBlank()) { name } else { null }
                val extraData = getExtraData()
                // In the CAS branch, the login uses the CAS account's credentials. The row stores
                // only a reference to the CAS account's ID, with null username and password, and
                // onLogin still receives the CAS username and password.
                if (useCasCreds) {
                    val username = casAccountFromDb!!.value!!.username!!
                    val password = casAccountFromDb.value!!.password!!
                    tryLogin(username, password) {
                        loginState = it
                    }.join()
                    // Any other outcome leaves the database untouched, and the state text shows
                    // the failure.
                    if (loginState == LoginState.LoggedIn) {
                        if (accountFromDb.value != null) {
                            val id = accountFromDb.value!!.id
                            database.accountQueries.updateCreds(
                                name,
                                casAccountFromDb.value!!.id,
                                null,
                                null,
                                extraData,
                                id,
                            )
                            onLogin(id, username, password, extraData)
                        } else {
                            // The insert and lastInsertedId run in one transaction, so the ID read
                            // back is the row just inserted. onLogin also runs inside it.
                            database.accountQueries.transaction {
                                database.accountQueries.insert(
                                    service.toString(),
                                    name,
                                    casAccountFromDb.value!!.id,
                                    null,
                                    null,
                                    extraData
                                )
                                val id = database.accountQueries.lastInsertedId().executeAsOne()
                                onLogin(id, username, password, extraData)
                            }
                            // Reloading makes accountFromDb non-null, so a second press updates
                            // this row instead of inserting a duplicate.
                            accountFromDb.recompute()
                        }
                    }
                } else {
                    // This path is like the CAS branch but uses the typed username and password
                    // and stores them directly, with no useCredsFrom reference.
                    tryLogin(username, password) {
                        loginState = it
                    }.join()
                    if (loginState == LoginState.LoggedIn) {
                        if (accountFromDb.value != null) {
                            val id = accountFromDb.value!!.id
                            database.accountQueries.updateCreds(
                                name,
                                null,
                                username,
                                password,
                                extraData,
                                id
                            )
                            onLogin(id, username, password, extraData)
                        } else {
                            database.accountQueries.transaction {
                                database.accountQueries.insert(
                                    service.toString(),
                                    name,
                                    null,
                                    username,
                                    password,
                                    extraData
                                )
                                val id = database.accountQueries.lastInsertedId().executeAsOne()
                                onLogin(id, username, password, extraData)
                            }
                            // The same reload as in the CAS branch, so repeated presses update the
                            // new row rather than adding another.
                            accountFromDb.recompute()
                        }
                    }
                }
            }
        }) {
            Text("Log in")
        }
    }
}
