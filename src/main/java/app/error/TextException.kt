/*
 * Defines an exception that passes its text unchanged to Exception's message.
 */
package app.error

class TextException(text: String) : Exception(text)
