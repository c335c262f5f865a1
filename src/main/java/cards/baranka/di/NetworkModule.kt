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
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The JumpTaxiService of the repositories: the same client as TaxiApi.Initialize builds, with a Gson
 * that knows the envelopes whose "response" may come as an object or an array.
 */
val networkModule = module {
    single {
        GsonBuilder()
            .registerTypeAdapter(CardBalanceRes::class.java, cardBalanceDeserializer)
            .registerTypeAdapter(ApiResponseClientInfo::class.java, clientInfoDeserializer)
            .registerTypeAdapter(ApiResponseGetClientParks::class.java, clientParksDeserializer)
            .create()
    }
    single {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            // Logging comes before the api key is appended, so the key never reaches the log
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .addInterceptor { chain ->
                val url = chain.request().url().newBuilder()
                    .addQueryParameter("apiKey", BuildConfig.API_KEY)
                    .addQueryParameter("v", TaxiApi.API_VERSION)
                    .build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
            .build()
    }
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
