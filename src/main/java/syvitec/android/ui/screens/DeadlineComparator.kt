package syvitec.android.ui.screens

import java.time.LocalDateTime
import kotlin.comparisons.compareValues

import soldafen.Assignment

// Orders by the first deadline after now; assignments without one sort last
private class DeadlineComparator(private val now: LocalDateTime) : Comparator<Pair<Long, Assignment>> {
    /**
     * The date used is the first deadline after now in list order, which need not be the earliest.
     */
    override fun compare(o1: Pair<Long, Assignment>, o2: Pair<Long, Assignment>): Int {
        // A deadline exactly equal to now counts as past.
        val p1 = o1.second.deadlines.map { it.dateTime }.firstOrNull{ it > now } ?: LocalDateTime.MAX
        val p2 = o2.second.deadlines.map { it.dateTime }.firstOrNull{ it > now } ?: LocalDateTime.MAX
        // Two assignments with no future deadline both map to MAX, so they compare as equal.
        return compareValues(p1, p2)
    }
}
