package cards.baranka.framework.arch

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.log

abstract class BaseViewModel<T>(viewState: T?) : ViewModel() {

    private val job = Job()

    protected val scope = CoroutineScope(Dispatchers.Main + job)

    val channel = ConflatedState<T>()

    var state by channel

    init {
        // The initial state is set only when it is non-null. Until a state is set, reading `state`
        // throws, because the channel holds no value yet.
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
        // The coroutine runs in `scope`, so `onCleared` cancels unfinished IO work.
        scope.launch { withContext(Dispatchers.IO) { action() } }
    }
}
