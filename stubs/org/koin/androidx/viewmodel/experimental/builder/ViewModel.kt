// Stand-in for Koin 1.0's experimental viewModel<T>(): each get() builds a new T by its
// constructor, the arguments resolved from the container; the viewModel() delegates keep one per
// activity.
package org.koin.androidx.viewmodel.experimental.builder

import androidx.lifecycle.ViewModel
import org.koin.core.Koin
import org.koin.core.ModuleDefinition

inline fun <reified T : ViewModel> ModuleDefinition.viewModel() {
    Koin.declare(T::class.java, false) { Koin.build(T::class.java) }
}
