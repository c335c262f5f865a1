/*
 * Keeps a view model's state in a ConflatedState, so subclasses change it through updateState and
 * views read it through channel. Coroutines started from scope or onIo share one job, which
 * onCleared cancels. handleError turns failures into user messages: an HTTP error whose body
 * parses as ApiResponse shows its error text, and a socket timeout shows a fixed network message,
 * each through a Toast from showSystemMessage. Other errors are only logged to Crashlytics.
 */
package cards.baranka.framework.arch

import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import cards.baranka.JumpApplication
import cards.baranka.data.dataModels.ApiResponse
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import unnamed.log

abstract class BaseViewModel<T>(viewState: T?) : ViewModel() {

    private val job = Job()

    /**
     * Coroutines run on the main thread as children of job, so a single cancel in onCleared stops
     * all of them.
     */
    protected val scope = CoroutineScope(Dispatchers.Main + job)

    val channel = ConflatedState<T>()

    var state by channel

    init {
        // A null viewState leaves the channel empty, so reading state before the first assignment
        // throws.
        viewState?.let { state = it }
    }

    fun updateState(update: T.() -> T) {
        val newState = state.update()
        // Logs the state as it was before the update is applied
        log(this, state.toString())
        state = newState
    }

    @CallSuper
    override fun onCleared() {
        job.cancel()
    }

    protected fun onIo(action: suspend () -> Unit) {
        // The action runs on the IO dispatcher but stays a child of job, so it is cancelled
        // together with the view model.
        scope.launch { withContext(Dispatchers.IO) { action() } }
    }
}

fun showSystemMessage(error: String) {
    Toast.makeText(JumpApplication.instance, error, Toast.LENGTH_SHORT).show()
}

fun handleError(error: Throwable?) {
    if (error == null) {
        return
    }

    if (error is HttpException) {
        Crashlytics.log(error.message())
        // Only responses with codes 300..450 carry a message to show
        if (300 > error.code() || 450 < error.code()) {
            return
        }
        error.response()?.errorBody()?.let {
            val str = it.string()
            // A body that is not the API's JSON (empty, or an HTML error page) has no message to show
            val apiErrors = try { Gson().fromJson(str, ApiResponse::class.java) } catch (e: JsonParseException) { null }
            apiErrors?.error?.let { showSystemMessage(it) }
        }
    } else if (error is SocketTimeoutException) {
        showSystemMessage("Возникла ошибка сети")
    } else {
        Crashlytics.log(error.message)
    }

    // HTTP errors with codes outside 300..450 return early and never reach this line.
    error.printStackTrace()
}
