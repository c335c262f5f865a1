package cards.baranka.framework.extensions

/**
 * lazy without synchronisation, for values only touched from the main thread.
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
