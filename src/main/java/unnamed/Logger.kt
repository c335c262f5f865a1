package unnamed

import android.util.Log

/**
 * Tag is the receiver's runtime simple class name; other levels log nothing.
 */
fun Any.log(lasyMessage: Any, level : LogLevel = DEBUG){
    when(level){
        DEBUG -> Log.d(this::class.java.simpleName, lasyMessage.toString())
        INFO -> Log.i(this::class.java.simpleName, lasyMessage.toString())
        WARN -> Log.w(this::class.java.simpleName, lasyMessage.toString())
        ERROR -> Log.e(this::class.java.simpleName, lasyMessage.toString())
        else -> {}
    }
}

@JvmName("logFor")
fun log(owner: Any, lasyMessage: Any, level : LogLevel = DEBUG) = owner.log(lasyMessage, level)
