// Stand-in for Koin 1.0's Android start and lookup (org.koin.android.ext.android): startKoin
// declares the modules with the application as their context; get() resolves by type.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.core.Koin
import org.koin.core.Module

fun startKoin(application: Application, modules: List<Module>) {
    Koin.start(application, modules)
}

/**
 * Koin 1.0's get() also takes a name, a scope and parameters; this one resolves by type alone.
 */
inline fun <reified T : Any> ComponentCallbacks.get(): T = Koin.get(T::class.java)
