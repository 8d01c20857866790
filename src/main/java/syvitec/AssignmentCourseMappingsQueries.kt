/*
 * Reads and updates per-account course rows keyed by accountId and courseId. insertDefaultBlank
 * takes only that key. The two update methods then change visible or sisSubjectId for the same key
 * pair. Each select again offers a mapper form and a typed-row form.
 */
package syvitec

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface AssignmentCourseMappingsQueries : Transacter {
  fun <T : Any> visibleCourses(mapper: (accountId: Long, courseId: String) -> T):
      Query<T>

  /**
   * Returns only accountId and courseId for each row, as VisibleCourses, without the visible or
   * sisSubjectId columns.
   */
  fun visibleCourses(): Query<VisibleCourses>

  fun insertDefaultBlank(accountId: Long, courseId: String)

  fun updateSisSubjectId(
    sisSubjectId: String?,
    accountId: Long,
    courseId: String
  )

  fun updateVisibility(
    visible: Long,
    accountId: Long,
    courseId: String
  )

  fun <T : Any> selectByCourse(
    accountId: Long,
    courseId: String,
    mapper: (
      accountId: Long,
      courseId: String,
      visible: Long,
      sisSubjectId: String?
    ) -> T
  ): Query<T>

  fun selectByCourse(accountId: Long, courseId: String): Query<AssignmentCourseMappings>

  fun <T : Any> selectByAccount(accountId: Long, mapper: (
    accountId: Long,
    courseId: String,
    visible: Long,
    sisSubjectId: String?
  ) -> T): Query<T>

  fun selectByAccount(accountId: Long): Query<AssignmentCourseMappings>
}
