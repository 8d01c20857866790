/*
 * An exception type that carries no message or data of its own.
 */
package soldafen

class NotPermittedException : Exception()
