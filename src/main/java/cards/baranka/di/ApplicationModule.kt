/*
 * Koin module for app-wide singletons built from the Android application context.
 */
package cards.baranka.di

import io.nlopez.smartlocation.SmartLocation
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

val applicationModule = module {
    // One SmartLocation on the application context, shared by the view models that ask for fixes.
    single { SmartLocation.with(androidContext()) }
}
