/*
 * Keys group visibility by account, course and group name. upsertVisibility writes a value,
 * visibilityForGroup reads one back, and hiddenGroups yields group names.
 */
package syvitec

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface AssignmentGroupVisibilityQueries : Transacter {
  fun upsertVisibility(
    accountId: Long,
    courseId: String,
    assignmentGroupName: String,
    visible: Long
  )

  fun visibilityForGroup(
    accountId: Long,
    courseId: String,
    assignmentGroupName: String
  ): Query<Long>

  fun hiddenGroups(accountId: Long, courseId: String): Query<String>
}
