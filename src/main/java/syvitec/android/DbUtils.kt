/*
 * Finds the stored UkCas account, or null if there are none or several.
 */
package syvitec.android

import syvitec.AccountsWithResolvedCreds
import syvitec.android.ui.GlobalState

fun getCasAccount(): AccountsWithResolvedCreds? {
    return GlobalState.database!!.accountQueries.selectByService(AccountService.UkCas.toString()).executeAsList()
        .singleOrNull()
}
