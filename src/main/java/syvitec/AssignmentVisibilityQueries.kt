/*
 * upsertVisibility stores assignment visibility per account as a Long, and isHidden reads it back
 * as a Boolean. hiddenAssignments, which takes no account argument, returns account and assignment
 * pairs.
 */
package syvitec

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface AssignmentVisibilityQueries : Transacter {
  fun upsertVisibility(
    accountId: Long,
    assignmentId: String,
    visible: Long
  )

  fun <T : Any> hiddenAssignments(mapper: (accountId: Long, assignmentId: String) ->
      T): Query<T>

  fun hiddenAssignments(): Query<HiddenAssignments>

  fun isHidden(accountId: Long, assignmentId: String): Query<Boolean>
}
