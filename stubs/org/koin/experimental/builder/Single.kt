// Stand-in for Koin 1.0's experimental single<T>(): one shared T built by its constructor, the
// arguments resolved from the container.
package org.koin.experimental.builder

import org.koin.core.Koin
import org.koin.core.ModuleDefinition

inline fun <reified T : Any> ModuleDefinition.single() {
    Koin.declare(T::class.java, true) { Koin.build(T::class.java) }
}
