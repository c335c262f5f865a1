/*
 * Holds the latest value of T in a conflated broadcast channel and exposes it as a delegated
 * property, so each assignment replaces the value and readers see only the newest one. observe
 * delivers values to a callback on the main thread and ties it to an owner's lifecycle. It starts
 * at once if the owner is at least STARTED, restarts on onCreate and stops on onDestroy.
 */
package cards.baranka.framework.arch

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlin.reflect.KProperty

class ConflatedState<T> : LifecycleObserver {

    private val _value = ConflatedBroadcastChannel<T>()

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // On a conflated channel offer never suspends; it replaces any value a subscriber has not
        // received yet.
        _value.offer(value)
    }

    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        return _value.value
    }

    fun observe(owner: LifecycleOwner, observer: T.() -> Unit) {
        var sub: ReceiveChannel<T>? = null
        var job: Job? = null

        val consumeOnUi: (ConflatedBroadcastChannel<T>, (T) -> Unit) -> Job =
            { broadcast, observer ->
                sub = broadcast.openSubscription()
                GlobalScope.launch(Dispatchers.Main) {
                    sub?.consumeEach {
                        if (!this@launch.isActive) return@launch
                        observer(it)
                    }
                }
            }

        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) job =
            consumeOnUi(_value, observer)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onCreate(owner: LifecycleOwner) {
                // Cancels any job already running before a new subscription starts, so the
                // callback is not attached twice.
                job?.cancel()
                job = consumeOnUi(_value, observer)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                job?.cancel()
                sub?.cancel()
            }
        })
    }
}
