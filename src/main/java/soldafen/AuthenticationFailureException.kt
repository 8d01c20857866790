/*
 * Exception with no message or cause, so only its class identifies the failure.
 */
package soldafen

class AuthenticationFailureException : Exception()
