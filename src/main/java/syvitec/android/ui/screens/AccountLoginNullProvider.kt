/*
 * Supplies a no-argument function that always returns null, typed Void?.
 */
package syvitec.android.ui.screens

private object AccountLoginNullProvider : () -> Void? {
  override fun invoke(): Void? = null
}
