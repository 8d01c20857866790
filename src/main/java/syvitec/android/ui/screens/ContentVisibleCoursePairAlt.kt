/*
 * Returns a lambda joining a Long and a String into an ordered Pair.
 */
package syvitec.android.ui.screens

private fun ContentVisibleCoursePairAlt(): (Long, String) -> Pair<Long, String> {
    return { first, second -> first to second }
}
