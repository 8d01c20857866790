/*
 * Implements queries on the assignmentCourseMappings table through a SqlDriver. There are three
 * reads: all rows for an account, the rows for one account and course, and every visible account
 * and course pair. There are three writes: insert a blank row, set visibility, and set
 * sisSubjectId. Each read returns a Query that registers in one of three listener lists. Each
 * write runs its SQL and then notifies all three lists, so live queries re-run. The untyped
 * overloads delegate to the mapper forms and build AssignmentCourseMappings or VisibleCourses
 * rows.
 */
package syvitec.android.vshledandroid

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import syvitec.AssignmentCourseMappings
import syvitec.AssignmentCourseMappingsQueries
import syvitec.VisibleCourses

internal class AssignmentCourseMappingsQueriesImpl(
  private val database: DatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AssignmentCourseMappingsQueries {
  /**
   * Holds the Query objects made by selectByAccount, which are notified after writes; the other
   * two lists serve selectByCourse and visibleCourses the same way.
   */
  internal val selectByAccount: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByCourse: MutableList<Query<*>> = copyOnWriteList()

  internal val visibleCourses: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Reads columns by position 0 to 3 as accountId, courseId, visible and sisSubjectId; the !! on
   * the first three throws if the cursor yields null there, while sisSubjectId may stay null.
   */
  public override fun <T : Any> selectByAccount(accountId: Long, mapper: (
    accountId: Long,
    courseId: String,
    visible: Long,
    sisSubjectId: String?
  ) -> T): Query<T> = SelectByAccountQuery(accountId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * The trailing underscore on accountId_ keeps the lambda parameter apart from the method's
   * accountId argument.
   */
  public override fun selectByAccount(accountId: Long): Query<AssignmentCourseMappings> =
      selectByAccount(accountId) { accountId_, courseId, visible, sisSubjectId ->
    AssignmentCourseMappings(
      accountId_,
      courseId,
      visible,
      sisSubjectId
    )
  }

  /**
   * Same column order and null handling as selectByAccount, filtered by both accountId and
   * courseId.
   */
  public override fun <T : Any> selectByCourse(
    accountId: Long,
    courseId: String,
    mapper: (
      accountId: Long,
      courseId: String,
      visible: Long,
      sisSubjectId: String?
    ) -> T
  ): Query<T> = SelectByCourseQuery(accountId, courseId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  public override fun selectByCourse(accountId: Long, courseId: String):
      Query<AssignmentCourseMappings> = selectByCourse(accountId, courseId) { accountId_, courseId_,
      visible, sisSubjectId ->
    AssignmentCourseMappings(
      accountId_,
      courseId_,
      visible,
      sisSubjectId
    )
  }

  /**
   * This query takes no arguments, so it uses the plain Query constructor with its listener list
   * and SQL text instead of a dedicated subclass; only rows with visible = 1 are returned.
   */
  public override fun <T : Any> visibleCourses(mapper: (accountId: Long, courseId: String) -> T):
      Query<T> = Query(-1_135_139_429, visibleCourses, driver, "AssignmentCourseMappings.sq",
      "visibleCourses",
      "SELECT accountId, courseId\nFROM assignmentCourseMappings\nWHERE visible = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public override fun visibleCourses(): Query<VisibleCourses> = visibleCourses { accountId,
      courseId ->
    VisibleCourses(
      accountId,
      courseId
    )
  }

  public override fun insertDefaultBlank(accountId: Long, courseId: String) {
    // INSERT OR IGNORE skips a row that would conflict with an existing one, so a repeat call
    // leaves the current visible and sisSubjectId values untouched; new rows start with visible 0
    // and a NULL sisSubjectId.
    driver.execute(103_895_329,
        """INSERT OR IGNORE INTO assignmentCourseMappings (accountId, courseId, visible, sisSubjectId)
          |VALUES (?, ?, 0, NULL)""".trimMargin(), 2) {
          bindLong(1, accountId)
          bindString(2, courseId)
        }
    // Reuses the identifier passed to execute and concatenates all three listener lists, so every
    // registered select re-queries after the insert.
    notifyQueries(103_895_329) {
      database.assignmentCourseMappingsQueries.visibleCourses +
          database.assignmentCourseMappingsQueries.selectByAccount +
          database.assignmentCourseMappingsQueries.selectByCourse
    }
  }

  public override fun updateVisibility(
    visible: Long,
    accountId: Long,
    courseId: String
  ) {
    // Bind indices are 1-based and follow the placeholders in order: visible, accountId, courseId;
    // if no row matches, nothing changes but listeners are still notified.
    driver.execute(427_120_176, """UPDATE assignmentCourseMappings
          |SET visible = ?
          |WHERE accountId = ? AND courseId = ?""".trimMargin(), 3) {
          bindLong(1, visible)
          bindLong(2, accountId)
          bindString(3, courseId)
        }
    notifyQueries(427_120_176) {
      database.assignmentCourseMappingsQueries.visibleCourses +
          database.assignmentCourseMappingsQueries.selectByAccount +
          database.assignmentCourseMappingsQueries.selectByCourse
    }
  }

  public override fun updateSisSubjectId(
    sisSubjectId: String?,
    accountId: Long,
    courseId: String
  ) {
    driver.execute(-62_721_368, """UPDATE assignmentCourseMappings
          |SET sisSubjectId = ?
          |WHERE accountId = ? AND courseId = ?""".trimMargin(), 3) {
          // sisSubjectId is nullable and is passed to bindString as is.
          bindString(1, sisSubjectId)
          bindLong(2, accountId)
          bindString(3, courseId)
        }
    notifyQueries(-62_721_368) {
      database.assignmentCourseMappingsQueries.visibleCourses +
          database.assignmentCourseMappingsQueries.selectByAccount +
          database.assignmentCourseMappingsQueries.selectByCourse
    }
  }

  /**
   * The subclass keeps accountId, so each re-execution after a notification runs the statement
   * again with the same binding; it registers in the selectByAccount list.
   */
  private inner class SelectByAccountQuery<out T : Any>(
    public val accountId: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByAccount, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-812_510_171,
        """SELECT * FROM assignmentCourseMappings
        |WHERE accountId = ?""".trimMargin(), 1) {
          bindLong(1, accountId)
        }

    public override fun toString(): String = "AssignmentCourseMappings.sq:selectByAccount"
  }

  /**
   * Like SelectByAccountQuery, but binds both accountId and courseId and registers in the
   * selectByCourse list.
   */
  private inner class SelectByCourseQuery<out T : Any>(
    public val accountId: Long,
    public val courseId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByCourse, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(319_764_259,
        """SELECT * FROM assignmentCourseMappings
        |WHERE accountId = ? AND courseId = ?""".trimMargin(), 2) {
          bindLong(1, accountId)
          bindString(2, courseId)
        }

    public override fun toString(): String = "AssignmentCourseMappings.sq:selectByCourse"
  }
}
