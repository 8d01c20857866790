/*
 * Closed set of three account targets, so `when` over it can be exhaustive.
 */
package syvitec.android.ui.screens

sealed class AccountLocator {
    object NewAccount : AccountLocator()
    object Singular : AccountLocator()
    /**
     * Only case carrying data, a numeric id per instance.
     */
    class Id(val id: Long) : AccountLocator()
}
