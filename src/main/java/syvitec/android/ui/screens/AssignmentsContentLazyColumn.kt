/*
 * Fills a lazy column with assignment cards, in list order, framed by two spacers. Each row looks
 * up its account's hidden assignment ids in hiddenMap: unhidden assignments get a normal card, and
 * hidden ones get a card flagged as hidden only when showHidden is set, otherwise the row draws
 * nothing.
 */
package syvitec.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier

import soldafen.Assignment
import syvitec.android.ui.smallPadding

private class AssignmentsContentLazyColumn(
    private val assignments: List<Pair<Long, Assignment>>,
    private val showHidden: Boolean,
    private val hiddenMap: Map<Long, List<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Leaves smallPadding above the first card and below the last.
        lazyColumn.item { Spacer(Modifier.height(smallPadding)) }
        // The key is null, so rows are keyed by position; the third argument fills contentType,
        // which returns null for every index.
        lazyColumn.items(assignments.size, null, AssignmentItemKey({ null }, assignments)) {
            val (accountId, assignment) = assignments[it]
            val hideIds = hiddenMap.getOrDefault(accountId, emptyList())
            if (assignment.id !in hideIds)
                AssignmentCard(accountId, assignment, false)
            else if (showHidden)
                AssignmentCard(accountId, assignment, true)
        }
        lazyColumn.item { Spacer(Modifier.height(smallPadding)) }
    }
}
