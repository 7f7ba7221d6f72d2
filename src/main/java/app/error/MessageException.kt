/*
 * Defines an exception that carries only the given text as its message.
 */
package app.error

class MessageException(text: String) : Exception(text)
