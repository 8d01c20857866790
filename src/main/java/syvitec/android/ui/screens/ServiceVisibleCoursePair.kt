/*
 * Gives a two-argument lambda that returns its Long and String as a Pair.
 */
package syvitec.android.ui.screens

private fun ServiceVisibleCoursePair(): (Long, String) -> Pair<Long, String> {
    return { first, second -> first to second }
}
