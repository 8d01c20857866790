/*
 * Holds the same seven fields as Accounts in a separate type, which the mapper-free select methods
 * of AccountQueries return.
 */
package syvitec

data class AccountsWithResolvedCreds(
  val id: Long,
  val service: String,
  val name: String?,
  val useCredsFrom: Long?,
  val username: String?,
  val password: String?,
  val extra: String?
) {
  override fun toString(): String = """
  |AccountsWithResolvedCreds [
  |  id: $id
  |  service: $service
  |  name: $name
  |  useCredsFrom: $useCredsFrom
  |  username: $username
  |  password: $password
  |  extra: $extra
  |]
  """.trimMargin()
}
