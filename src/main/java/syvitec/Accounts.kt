/*
 * Holds one row of the account columns, where every column but id and service may be null, and
 * prints it one field per line.
 */
package syvitec

data class Accounts(
  val id: Long,
  val service: String,
  val name: String?,
  val useCredsFrom: Long?,
  val username: String?,
  val password: String?,
  val extra: String?
) {
  override fun toString(): String = """
  |Accounts [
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
