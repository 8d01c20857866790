/*
 * Builds the SQLDelight database for accounts and visibility settings on top of a given SqlDriver.
 * DatabaseImpl extends TransacterImpl and hands itself and the same driver to each query object,
 * so all queries and transactions share one connection. Schema sets up all tables and the
 * credential view for version 1. The two extension members on KClass<Database> let callers get the
 * schema and a new instance without naming DatabaseImpl.
 */
package syvitec.android.vshledandroid

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass
import syvitec.android.Database

internal class DatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), Database {
  /**
   * Each query object receives this instance as its transacter along with the shared driver.
   */
  override val accountQueries: AccountQueriesImpl = AccountQueriesImpl(this, driver)

  override val assignmentCourseMappingsQueries: AssignmentCourseMappingsQueriesImpl =
      AssignmentCourseMappingsQueriesImpl(this, driver)

  override val assignmentGroupVisibilityQueries: AssignmentGroupVisibilityQueriesImpl =
      AssignmentGroupVisibilityQueriesImpl(this, driver)

  override val assignmentVisibilityQueries: AssignmentVisibilityQueriesImpl =
      AssignmentVisibilityQueriesImpl(this, driver)

  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver) {
      // These tables reference accounts before it is created; SQLite checks foreign keys only when
      // rows are written, so this order is accepted.
      driver.execute(null, """CREATE TABLE assignmentCourseMappings (
          |    accountId INTEGER REFERENCES accounts (id) NOT NULL,
          |    courseId TEXT NOT NULL,
          |    -- If no record is found, the course should *not* be visible
          |    visible INTEGER NOT NULL CHECK (visible IN (0, 1)),
          |    sisSubjectId TEXT,
          |    PRIMARY KEY (accountId, courseId)
          |)""".trimMargin(), 0)
      driver.execute(null, """CREATE TABLE assignmentVisibility (
          |    accountId INTEGER REFERENCES accounts (id) NOT NULL,
          |    assignmentId TEXT NOT NULL,
          |    visible INTEGER NOT NULL CHECK (visible IN (0, 1)),
          |    PRIMARY KEY (accountId, assignmentId)
          |)""".trimMargin(), 0)
      // The CHECK compares two truth values, so exactly one case must hold: either useCredsFrom is
      // set, or both username and password are set. For example, useCredsFrom 3 with a null
      // username gives false = false and passes.
      driver.execute(null, """CREATE TABLE accounts (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    service TEXT NOT NULL,
          |    name TEXT,
          |    useCredsFrom INTEGER REFERENCES accounts,
          |    username TEXT,
          |    password TEXT,
          |    extra TEXT,
          |    CHECK (useCredsFrom IS NULL = (username IS NOT NULL AND password IS NOT NULL))
          |)""".trimMargin(), 0)
      driver.execute(null, """CREATE TABLE assignmentGroupVisibility (
          |    accountId INTEGER REFERENCES accounts (id) NOT NULL,
          |    courseId TEXT NOT NULL,
          |    assignmentGroupName TEXT NOT NULL,
          |    -- If no record is found, the assignment group should be visible
          |    visible INTEGER NOT NULL CHECK (visible IN (0, 1)),
          |    PRIMARY KEY (accountId, courseId, assignmentGroupName)
          |)""".trimMargin(), 0)
      // The recursive query follows useCredsFrom up from each account, and UNION drops repeated
      // pairs. The WHERE keeps only the account at the top of the chain, which supplies the
      // credentials. For example, if account 5 uses account 2 and account 2 has its own
      // credentials, the pairs are (5,5) and (5,2), so account 5 gets account 2's username and
      // password.
      driver.execute(null, """CREATE VIEW accountsWithResolvedCreds AS
          |WITH RECURSIVE parents(id, parentId) AS (
          |    SELECT id, id FROM accounts
          |    UNION
          |    SELECT parents.id, useCredsFrom
          |    FROM parents
          |    INNER JOIN accounts ON accounts.id = parents.parentId
          |)
          |SELECT
          |    parents.id,
          |    baseAccounts.service,
          |    baseAccounts.name,
          |    baseAccounts.useCredsFrom,
          |    parentAccounts.username,
          |    parentAccounts.password,
          |    baseAccounts.extra
          |FROM parents
          |INNER JOIN accounts AS baseAccounts ON baseAccounts.id = parents.id
          |INNER JOIN accounts AS parentAccounts ON parentAccounts.id = parents.parentId
          |WHERE parentAccounts.useCredsFrom IS NULL""".trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
    }
  }
}

/**
 * Lets callers write Database::class.schema to pass the schema to a driver.
 */
internal val KClass<Database>.schema: SqlDriver.Schema
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)
