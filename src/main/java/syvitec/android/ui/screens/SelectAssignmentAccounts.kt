/*
 * Lists, on each call, the stored accounts whose service is PostalOwl, Recodex or Moodle, matched
 * by each service's toString value; a null database throws.
 */
package syvitec.android.ui.screens

import syvitec.AccountsWithResolvedCreds
import syvitec.android.AccountService
import syvitec.android.ui.GlobalState

internal object SelectAssignmentAccounts: () -> List<AccountsWithResolvedCreds> {
    override fun invoke(): List<AccountsWithResolvedCreds> {
        return GlobalState.database!!.accountQueries.selectByServices(listOf(
            AccountService.PostalOwl.toString(),
            AccountService.Recodex.toString(),
            AccountService.Moodle.toString()
        )).executeAsList()
    }
}
