/*
 * Koin wiring for the REST service: a Gson carrying the envelope deserializers, the HTTP client
 * from TaxiApi, and the Retrofit interface built from both.
 */
package cards.baranka.di

import cards.baranka.BuildConfig
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetClientParks
import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.TaxiApi
import cards.baranka.data.server.deserializer.cardBalanceDeserializer
import cards.baranka.data.server.deserializer.clientInfoDeserializer
import cards.baranka.data.server.deserializer.clientParksDeserializer
import com.google.gson.GsonBuilder
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The JumpTaxiService of the repositories: the client TaxiApi.Initialize built, with a Gson
 * that knows the envelopes whose "response" may come as an object or an array.
 */
val networkModule = module {
    // Koin resolves get() by type, so this Gson is the one GsonConverterFactory receives below and
    // every reply type uses.
    single {
        GsonBuilder()
            .registerTypeAdapter(CardBalanceRes::class.java, cardBalanceDeserializer)
            .registerTypeAdapter(ApiResponseClientInfo::class.java, clientInfoDeserializer)
            .registerTypeAdapter(ApiResponseGetClientParks::class.java, clientParksDeserializer)
            .create()
    }
    // Retrofit's client(get()) resolves this, so it must be the OkHttpClient the service sends
    // through.
    single { TaxiApi.getClient() }
    // Built on first request like the other singles; removeSuffix then adding "/" gives the same
    // base for a URL with or without a trailing slash.
    single {
        Retrofit.Builder()
            // Paths are relative, so the base URL must end in "/"
            .baseUrl(BuildConfig.API_URL.removeSuffix("/") + "/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get())
            .build()
            .create(JumpTaxiService::class.java)
    }
}
