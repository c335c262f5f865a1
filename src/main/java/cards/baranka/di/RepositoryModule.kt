/*
 * Declares a Koin module holding one shared RetrofitRunner and four repositories, each created
 * once from two Koin-resolved constructor arguments.
 */
package cards.baranka.di

import cards.baranka.data.repo.ChecksRepo
import cards.baranka.data.repo.MainRepo
import cards.baranka.data.repo.TaxiRepo
import cards.baranka.data.repo.TicketsRepo
import cards.baranka.data.server.RetrofitRunner
import org.koin.dsl.module.module
import org.koin.experimental.builder.single

val repositoryModule = module {
    // The experimental builder creates this by reflection, resolving its constructor parameters
    // from Koin.
    single<RetrofitRunner>()
    single { MainRepo(get(), get()) }
    single { TicketsRepo(get(), get()) }
    single { TaxiRepo(get(), get()) }
    single { ChecksRepo(get(), get()) }
}
