/*
 * An Exception that carries only a message, never a cause.
 */
package app.jsbridge

class LoadException(message: String) : Exception(message)
