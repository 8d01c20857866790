/*
 * Runs as a SQLDelight transaction body: inserts an account row tied to the CAS account's id, then
 * hands the new row id and the stored username and password to onLogin.
 */
package syvitec.android.ui.screens

import com.squareup.sqldelight.TransactionWithoutReturn
import syvitec.AccountsWithResolvedCreds
import syvitec.android.AccountService
import syvitec.android.Database
import syvitec.android.ui.Recomputable

private class LoginTransaction(
  private val db: Database,
  private val service: AccountService,
  private val nameOrNull: String?,
  private val casAccountFromDb: Recomputable<AccountsWithResolvedCreds>,
  private val extra: String,
  private val onLogin: (account: Long, u: String, p: String, n: String) -> Unit,
  private val uname: String,
  private val pw: String
) : (TransactionWithoutReturn) -> Unit {
  override fun invoke(e: TransactionWithoutReturn) {
    // The !! throws if casAccountFromDb has no value, failing the transaction; credential columns
    // are passed as null here.
    db.accountQueries.insert(service.toString(), nameOrNull, casAccountFromDb.value!!.id, null, null, extra)
    // Read inside the same transaction so the id belongs to this insert.
    val lastId = db.accountQueries.lastInsertedId().executeAsOne()
    onLogin(lastId, uname, pw, extra)
  }
}
