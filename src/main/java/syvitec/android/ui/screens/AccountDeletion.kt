/*
 * Removes an account from the database and from the assignment services, then recomputes the
 * passed account list.
 */
package syvitec.android.ui.screens

import syvitec.AccountsWithResolvedCreds
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Recomputable

internal suspend fun deleteAccount(
    account: AccountsWithResolvedCreds,
    accounts: Recomputable<List<AccountsWithResolvedCreds>>
) {
    // A null database throws here, before anything is removed.
    val db = GlobalState.database!!
    db.accountQueries.deleteById(account.id)
    GlobalState.assignmentServices.remove(account.id)
    accounts.recompute()
}
