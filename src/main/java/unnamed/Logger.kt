/*
 * Writes messages to Android's log, tagged with the receiver's simple class name, at a level
 * chosen by LogLevel; other levels log nothing.
 */
package unnamed

import android.util.Log

fun Any.log(message: Any, level : LogLevel = DEBUG){
    when(level){
        DEBUG -> Log.d(this::class.java.simpleName, message.toString())
        INFO -> Log.i(this::class.java.simpleName, message.toString())
        WARN -> Log.w(this::class.java.simpleName, message.toString())
        ERROR -> Log.e(this::class.java.simpleName, message.toString())
        else -> {}
    }
}

/**
 * Both functions compile to the same JVM signature (Object, Object, LogLevel), so logFor keeps
 * them apart.
 */
@JvmName("logFor")
fun log(owner: Any, message: Any, level : LogLevel = DEBUG) = owner.log(message, level)
