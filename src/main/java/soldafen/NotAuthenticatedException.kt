/*
 * Thrown by callWsFunction when no token is held or the token is invalid.
 */
package soldafen

class NotAuthenticatedException : Exception()
