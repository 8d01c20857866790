/*
 * Runs the account statements through a SqlDriver: three reads of the accountsWithResolvedCreds
 * view, a read of the connection's last insert id, and an insert, an update and a delete on the
 * accounts table. Each read is a Query that registers in one of the lists below. After each write,
 * notifyQueries is called with the three view reads' lists so that any listening selects run
 * again. The typed overloads take a mapper over the seven view columns, and the plain overloads
 * pass one that builds AccountsWithResolvedCreds.
 */
package syvitec.android.vshledandroid

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import syvitec.AccountQueries
import syvitec.AccountsWithResolvedCreds

internal class AccountQueriesImpl(
  private val database: DatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AccountQueries {
  /**
   * Holds the live selectByService queries. It is handed to each SelectByServiceQuery and named in
   * every write's notifyQueries, which is how listeners learn of changes.
   */
  internal val selectByService: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByServices: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Only the lastInsertedId query uses this list, and no write below names it in notifyQueries.
   */
  internal val lastInsertedId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position in the view's order. The id and service columns are asserted
   * non-null, so a view row with either one NULL throws NullPointerException, while the other five
   * columns may be null.
   */
  public override fun <T : Any> selectByService(service: String, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T> = SelectByServiceQuery(service) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Fixes the mapper to the generated row type. The lambda parameter is service_ because service
   * already names the method parameter.
   */
  public override fun selectByService(service: String): Query<AccountsWithResolvedCreds> =
      selectByService(service) { id, service_, name, useCredsFrom, username, password, extra ->
    AccountsWithResolvedCreds(
      id,
      service_,
      name,
      useCredsFrom,
      username,
      password,
      extra
    )
  }

  /**
   * Uses the same column mapping as selectByService. The collection may have any size, and that
   * size decides the statement text when the query executes.
   */
  public override fun <T : Any> selectByServices(service: Collection<String>, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T> = SelectByServicesQuery(service) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public override fun selectByServices(service: Collection<String>):
      Query<AccountsWithResolvedCreds> = selectByServices(service) { id, service_, name,
      useCredsFrom, username, password, extra ->
    AccountsWithResolvedCreds(
      id,
      service_,
      name,
      useCredsFrom,
      username,
      password,
      extra
    )
  }

  public override fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public override fun selectById(id: Long): Query<AccountsWithResolvedCreds> = selectById(id) {
      id_, service, name, useCredsFrom, username, password, extra ->
    AccountsWithResolvedCreds(
      id_,
      service,
      name,
      useCredsFrom,
      username,
      password,
      extra
    )
  }

  // last_insert_rowid() belongs to the connection, so it reads the id of this connection's latest
  // insert.
  public override fun lastInsertedId(): Query<Long> = Query(1_180_813_956, lastInsertedId, driver,
      "Account.sq", "lastInsertedId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Overwrites all five credential columns at once. A null argument stores NULL rather than
   * keeping the old value, and an id with no row updates nothing without raising an error.
   */
  public override fun updateCreds(
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?,
    id: Long
  ) {
    // The service is never changed; the bind indices follow the placeholder order, id last.
    driver.execute(-71_417_727, """UPDATE accounts
          |SET name = ?, useCredsFrom = ?, username = ?, password = ?, extra = ?
          |WHERE id = ?""".trimMargin(), 6) {
          bindString(1, name)
          bindLong(2, useCredsFrom)
          bindString(3, username)
          bindString(4, password)
          bindString(5, extra)
          bindLong(6, id)
        }
    // Tells each listener of the three view reads that the data changed. Inside a transaction, the
    // library holds these notifications until the transaction commits.
    notifyQueries(-71_417_727) {
      database.accountQueries.selectByService +
          database.accountQueries.selectByServices +
          database.accountQueries.selectById
    }
  }

  public override fun insert(
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) {
    // The id is left to AUTOINCREMENT; lastInsertedId reads it back.
    driver.execute(1_029_039_284,
        """INSERT INTO accounts (service, name, useCredsFrom, username, password, extra)
          |VALUES (?, ?, ?, ?, ?, ?)""".trimMargin(), 6) {
          bindString(1, service)
          bindString(2, name)
          bindLong(3, useCredsFrom)
          bindString(4, username)
          bindString(5, password)
          bindString(6, extra)
        }
    notifyQueries(1_029_039_284) {
      database.accountQueries.selectByService +
          database.accountQueries.selectByServices +
          database.accountQueries.selectById
    }
  }

  /**
   * Deleting an id that has no row changes nothing and raises nothing, yet the three reads are
   * still notified.
   */
  public override fun deleteById(id: Long) {
    driver.execute(1_365_456_024, """DELETE FROM accounts
          |WHERE id = ?""".trimMargin(), 1) {
          bindLong(1, id)
        }
    notifyQueries(1_365_456_024) {
      database.accountQueries.selectByService +
          database.accountQueries.selectByServices +
          database.accountQueries.selectById
    }
  }

  /**
   * The class is inner, so it shares the outer driver, and registering with selectByService ties
   * its listeners to the writes' notifications. Its execute method runs each time the results are
   * read, binding the service captured when the query was created.
   */
  private inner class SelectByServiceQuery<out T : Any>(
    public val service: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByService, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-1_643_658_969,
        """SELECT * FROM accountsWithResolvedCreds
        |WHERE service = ?""".trimMargin(), 1) {
          bindString(1, service)
        }

    public override fun toString(): String = "Account.sq:selectByService"
  }

  private inner class SelectByServicesQuery<out T : Any>(
    public val service: Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByServices, mapper) {
    public override fun execute(): SqlCursor {
      // One placeholder per service, so the statement text depends on the count and gets no
      // cache identifier.
      val serviceIndexes = createArguments(count = service.size)
      // Placeholders are bound 1-based in iteration order, so services listOf("a", "b") bind "a"
      // at index 1 and "b" at index 2.
      return driver.executeQuery(null, """SELECT * FROM accountsWithResolvedCreds
          |WHERE service IN $serviceIndexes""".trimMargin(), service.size) {
        service.forEachIndexed { index, service_ ->
          bindString(index + 1, service_)
        }
      }
    }

    public override fun toString(): String = "Account.sq:selectByServices"
  }

  /**
   * Binds one Long id. An id with no matching row yields an empty cursor rather than an error.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-2_055_089_303,
        """SELECT * FROM accountsWithResolvedCreds
        |WHERE id = ?""".trimMargin(), 1) {
          bindLong(1, id)
        }

    public override fun toString(): String = "Account.sq:selectById"
  }
}
