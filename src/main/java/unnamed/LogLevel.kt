/*
 * Four log severities, with top-level values so callers can write DEBUG instead of LogLevel.DEBUG.
 */
package unnamed

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

val DEBUG = LogLevel.DEBUG
val INFO = LogLevel.INFO
val WARN = LogLevel.WARN
val ERROR = LogLevel.ERROR
