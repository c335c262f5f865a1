/*
 * Declares a Koin module that registers the five screen view models, so Koin can create each one
 * when a screen asks for it.
 */
package cards.baranka.di

import cards.baranka.presentation.screens.cash.CashCheckListViewModel
import cards.baranka.presentation.screens.main.MainViewModel
import cards.baranka.presentation.screens.registration.RegistrationViewModel
import cards.baranka.presentation.screens.taxi.TaxiViewModel
import cards.baranka.presentation.screens.tickets.TicketsViewModel
import org.koin.androidx.viewmodel.experimental.builder.viewModel
import org.koin.dsl.module.module

val viewModelModule = module {
    // The experimental viewModel<T>() builder finds each class's constructor by reflection and
    // fills its parameters from Koin definitions, so those dependencies must be declared in a
    // loaded module.
    viewModel<MainViewModel>()
    viewModel<RegistrationViewModel>()
    viewModel<TicketsViewModel>()
    viewModel<CashCheckListViewModel>()
    viewModel<TaxiViewModel>()
}
