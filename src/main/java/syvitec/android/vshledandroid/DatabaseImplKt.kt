@file:JvmName("DatabaseImplKt")

package syvitec.android.vshledandroid

import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass
import syvitec.android.Database

/**
 * Lets Database::class.schema and newInstance reach the internal implementation.
 */
internal val KClass<Database>.schema: SqlDriver.Schema
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)
