/*
 * Stores a visible flag for each account, course and assignment group name, and reads it back
 * either for one group or as the list of hidden group names. The only write, upsertVisibility,
 * notifies both reads' lists, so observers of either read see a changed flag.
 */
package syvitec.android.vshledandroid

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import syvitec.AssignmentGroupVisibilityQueries

internal class AssignmentGroupVisibilityQueriesImpl(
  private val database: DatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AssignmentGroupVisibilityQueries {
  internal val visibilityForGroup: MutableList<Query<*>> = copyOnWriteList()

  internal val hiddenGroups: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Yields the stored flag for that exact key, or no row when the flag was never set. Callers must
   * handle that empty case; executeAsOneOrNull gives null for it.
   */
  public override fun visibilityForGroup(
    accountId: Long,
    courseId: String,
    assignmentGroupName: String
  ): Query<Long> = VisibilityForGroupQuery(accountId, courseId, assignmentGroupName) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only groups whose flag is stored as 0 are returned, so a group with no row, or with any other
   * value, is not listed.
   */
  public override fun hiddenGroups(accountId: Long, courseId: String): Query<String> =
      HiddenGroupsQuery(accountId, courseId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * For example, upsertVisibility(1, "dm-2026", "Bonusové úlohy", 0) makes hiddenGroups(1,
   * "dm-2026") return that name. A later call with 1 replaces the row and drops the name from the
   * list.
   */
  public override fun upsertVisibility(
    accountId: Long,
    courseId: String,
    assignmentGroupName: String,
    visible: Long
  ) {
    // The primary key (accountId, courseId, assignmentGroupName) makes REPLACE overwrite the
    // group's earlier row instead of adding a second one.
    driver.execute(-314_340_717, """INSERT OR REPLACE INTO assignmentGroupVisibility (accountId, courseId, assignmentGroupName, visible)
          |VALUES (?, ?, ?, ?)""".trimMargin(), 4) {
          bindLong(1, accountId)
          bindString(2, courseId)
          bindString(3, assignmentGroupName)
          bindLong(4, visible)
        }
    notifyQueries(-314_340_717) {
      database.assignmentGroupVisibilityQueries.visibilityForGroup +
          database.assignmentGroupVisibilityQueries.hiddenGroups
    }
  }

  private inner class VisibilityForGroupQuery<out T : Any>(
    public val accountId: Long,
    public val courseId: String,
    public val assignmentGroupName: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(visibilityForGroup, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(257_806_554, """SELECT visible
        |FROM assignmentGroupVisibility
        |WHERE accountId = ? AND courseId = ? AND assignmentGroupName = ?""".trimMargin(), 3) {
          bindLong(1, accountId)
          bindString(2, courseId)
          bindString(3, assignmentGroupName)
        }

    public override fun toString(): String = "AssignmentGroupVisibility.sq:visibilityForGroup"
  }

  /**
   * Filters on accountId and courseId, so names from other courses or other accounts never mix in.
   */
  private inner class HiddenGroupsQuery<out T : Any>(
    public val accountId: Long,
    public val courseId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(hiddenGroups, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-1_961_368_048,
        """SELECT assignmentGroupName
        |FROM assignmentGroupVisibility
        |WHERE accountId = ? AND courseId = ? AND visible = 0""".trimMargin(), 2) {
          bindLong(1, accountId)
          bindString(2, courseId)
        }

    public override fun toString(): String = "AssignmentGroupVisibility.sq:hiddenGroups"
  }
}
