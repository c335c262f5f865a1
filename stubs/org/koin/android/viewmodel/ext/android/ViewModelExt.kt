// Stand-in for Koin 1.0's viewModel() / viewModelByClass() delegates: the androidx ViewModel of
// the owner (activity or fragment) they are called on, made through the container on first use.
package org.koin.android.viewmodel.ext.android

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass
import org.koin.core.Koin

/**
 * Koin's delegate also takes a key, a name and parameters; this one takes only the type.
 */
inline fun <reified T : ViewModel> LifecycleOwner.viewModel(): Lazy<T> = viewModelByClass(T::class)

fun <T : ViewModel> LifecycleOwner.viewModelByClass(clazz: KClass<T>): Lazy<T> = lazy {
    ViewModelProvider(this as ViewModelStoreOwner, KoinFactory).get(clazz.java)
}

private object KoinFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = Koin.get(modelClass)
}
