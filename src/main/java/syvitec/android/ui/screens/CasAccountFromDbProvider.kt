/*
 * Wraps getCasAccount as a no-argument function returning its account row or null.
 */
package syvitec.android.ui.screens

import syvitec.AccountsWithResolvedCreds
import syvitec.android.getCasAccount

private object CasAccountFromDbProvider : () -> AccountsWithResolvedCreds? {
  override fun invoke(): AccountsWithResolvedCreds? = getCasAccount()
}
