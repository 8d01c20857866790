/*
 * Runs as a SQLDelight transaction body: inserts an account row with no linked CAS account,
 * storing the username and password taken from Compose state, then passes the new row id and those
 * values to onLogin.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import com.squareup.sqldelight.TransactionWithoutReturn
import syvitec.android.AccountService
import syvitec.android.Database

private class LoginWithStateTransaction(
  private val db: Database,
  private val service: AccountService,
  private val nameOrNull: String?,
  private val extra: String,
  private val onLogin: (account: Long, uname: String, pw: String, name: String) -> Unit,
  private val username: MutableState<String>,
  private val password: MutableState<String>
) : (TransactionWithoutReturn) -> Unit {
  override fun invoke(e: TransactionWithoutReturn) {
    db.accountQueries
      .insert(
        service.toString(),
        nameOrNull, null, username.value, password.value, extra
      )
    // Read within this transaction so the id is the row inserted just above.
    val lastId = db.accountQueries.lastInsertedId().executeAsOne()
    // The extra value fills onLogin's name parameter.
    onLogin(lastId, username.value, password.value, extra)
  }
}
