// Stand-in for Koin 1.0's androidContext() inside a definition: the application given to startKoin.
package org.koin.android.ext.koin

import android.content.Context
import org.koin.core.DefinitionContext
import org.koin.core.Koin

fun DefinitionContext.androidContext(): Context = Koin.androidContext
