/*
 * Supplies a function that packs a Long id and a String into a Pair.
 */
package syvitec.android.ui.screens

private fun ContentVisibleCoursePair(): (Long, String) -> Pair<Long, String> {
    return { first, second -> first to second }
}
