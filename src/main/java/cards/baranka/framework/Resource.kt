/*
 * A sealed state type for values screens observe, plus helpers that run a block for one state and
 * pass the same resource on.
 */
package cards.baranka.framework

/**
 * One value of a view state: loaded (Success, whose data may be null), failed, still loading, or
 * not asked for.
 */
sealed class Resource<out T> {
    class Success<out T>(val data: T?) : Resource<T>()

    class Error(val message: String?) : Resource<Nothing>() {
        /**
         * A throwable without a message gives an Error whose message is null.
         */
        constructor(throwable: Throwable) : this(throwable.message)
    }

    object Loading : Resource<Nothing>()

    object Empty : Resource<Nothing>()
}

/**
 * Runs block with the data only for Success, and returns the same resource so the branches chain.
 * Inline, so a Success without data reaches block as null: the screens check their list for null.
 */
inline fun <T> Resource<T>.onSuccess(block: (T) -> Unit): Resource<T> {
    // Erasure makes the cast unchecked at runtime, so it never throws here even when data is null.
    @Suppress("UNCHECKED_CAST")
    if (this is Resource.Success) block(data as T)
    return this
}

/**
 * The same as the extension, for callers whose receiver is the state that holds the resource.
 */
@JvmName("onSuccessOf")
inline fun <T> onSuccess(resource: Resource<T>, block: (T) -> Unit): Resource<T> = resource.onSuccess(block)

/**
 * Hands block the Error itself, so it can read message; Loading and Empty pass untouched.
 */
inline fun <T> Resource<T>.onError(block: (Resource.Error) -> Unit): Resource<T> {
    if (this is Resource.Error) block(this)
    return this
}

/**
 * Only Empty triggers block; Loading, like every state, is returned unchanged.
 */
inline fun <T> Resource<T>.onEmpty(block: () -> Unit): Resource<T> {
    if (this is Resource.Empty) block()
    return this
}

/**
 * The data of a Success, otherwise other.
 */
fun <T> Resource<T>.orElse(other: T?): T? = if (this is Resource.Success) data else other
