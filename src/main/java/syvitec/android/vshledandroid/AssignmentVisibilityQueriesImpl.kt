/*
 * Keeps a visible flag for each account and assignment id, with two reads: every hidden pair
 * across all accounts, and whether one given assignment is hidden. The single write upserts the
 * flag and then notifies both reads' lists, so the listeners of either query run again after a
 * change.
 */
package syvitec.android.vshledandroid

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import syvitec.AssignmentVisibilityQueries
import syvitec.HiddenAssignments

internal class AssignmentVisibilityQueriesImpl(
  private val database: DatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AssignmentVisibilityQueries {
  internal val hiddenAssignments: MutableList<Query<*>> = copyOnWriteList()

  internal val isHidden: MutableList<Query<*>> = copyOnWriteList()

  /**
   * There is no account filter, so every row with visible = 0 comes back as an (accountId,
   * assignmentId) pair, whatever its account.
   */
  public override fun <T : Any> hiddenAssignments(mapper: (accountId: Long, assignmentId: String) ->
      T): Query<T> = Query(-1_218_777_649, hiddenAssignments, driver, "AssignmentVisibility.sq",
      "hiddenAssignments",
      "SELECT accountId, assignmentId\nFROM assignmentVisibility\nWHERE visible = 0") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each pair in the HiddenAssignments row type.
   */
  public override fun hiddenAssignments(): Query<HiddenAssignments> = hiddenAssignments {
      accountId, assignmentId ->
    HiddenAssignments(
      accountId,
      assignmentId
    )
  }

  /**
   * The only column is the EXISTS result, so == 1L turns it into true for hidden and false
   * otherwise.
   */
  public override fun isHidden(accountId: Long, assignmentId: String): Query<Boolean> =
      IsHiddenQuery(accountId, assignmentId) { cursor ->
    cursor.getLong(0)!! == 1L
  }

  /**
   * The visible value is stored as given. The reads treat only 0 as hidden, so 1 or any other
   * nonzero value shows the assignment.
   */
  public override fun upsertVisibility(
    accountId: Long,
    assignmentId: String,
    visible: Long
  ) {
    // The primary key (accountId, assignmentId) makes REPLACE overwrite the assignment's earlier
    // row instead of adding a second one.
    driver.execute(419_065_006, """INSERT OR REPLACE INTO assignmentVisibility (accountId, assignmentId, visible)
          |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindLong(1, accountId)
          bindString(2, assignmentId)
          bindLong(3, visible)
        }
    notifyQueries(419_065_006) {
      database.assignmentVisibilityQueries.hiddenAssignments +
          database.assignmentVisibilityQueries.isHidden
    }
  }

  /**
   * Registers with isHidden, so upsertVisibility makes any listening instance run again.
   */
  private inner class IsHiddenQuery<out T : Any>(
    public val accountId: Long,
    public val assignmentId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(isHidden, mapper) {
    // EXISTS always yields exactly one row: 1 when a row holds visible = 0, else 0, so an
    // assignment with no row counts as not hidden.
    public override fun execute(): SqlCursor = driver.executeQuery(1_471_901_569, """SELECT EXISTS (
        |    SELECT 1 FROM assignmentVisibility
        |    WHERE accountId = ? AND assignmentId = ? AND visible = 0
        |)""".trimMargin(), 2) {
          bindLong(1, accountId)
          bindString(2, assignmentId)
        }

    public override fun toString(): String = "AssignmentVisibility.sq:isHidden"
  }
}
