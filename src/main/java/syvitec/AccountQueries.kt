/*
 * Declares the account table's operations over SQLDelight. Each select comes in two forms: one
 * hands the seven columns to a caller's mapper, and one returns AccountsWithResolvedCreds rows.
 * The write methods return Unit. Because the interface is a Transacter, several of these calls can
 * be grouped in transaction so that they commit together.
 */
package syvitec

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface AccountQueries : Transacter {
  fun <T : Any> selectByService(service: String, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T>

  fun selectByService(service: String): Query<AccountsWithResolvedCreds>

  fun <T : Any> selectByServices(service: Collection<String>, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T>

  fun selectByServices(service: Collection<String>): Query<AccountsWithResolvedCreds>

  fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  ) -> T): Query<T>

  fun selectById(id: Long): Query<AccountsWithResolvedCreds>

  fun updateCreds(
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?,
    id: Long
  )

  fun insert(
    service: String,
    name: String?,
    useCredsFrom: Long?,
    username: String?,
    password: String?,
    extra: String?
  )

  /**
   * insert and updateCreds return nothing, so an id for a row has to be fetched through this
   * separate Query.
   */
  fun lastInsertedId(): Query<Long>

  fun deleteById(id: Long)
}
