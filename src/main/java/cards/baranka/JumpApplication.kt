/*
 * Sets up the app process at startup: analytics, preference storage, a one-time credential
 * migration, the API client, attribution tracking, dependency injection and, when configured, the
 * Intercom support SDK. Kotpref and its Gson are set up before the migration, which copies old
 * values into UserInfo. The companion exposes the running instance and its context to code that
 * has no Context of its own.
 */
package cards.baranka

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils

import androidx.core.content.edit
import androidx.multidex.MultiDexApplication

import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.di.applicationModule
import cards.baranka.di.networkModule
import cards.baranka.di.repositoryModule
import cards.baranka.di.viewModelModule

import com.appsflyer.AppsFlyerLib
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.gsonpref.gson
import com.google.gson.Gson
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import io.intercom.android.sdk.Intercom

import org.koin.android.ext.android.startKoin

class JumpApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        // Set first so that later code reading JumpApplication.applicationContext finds it;
        // reading it before onCreate throws, since the property is lateinit.
        instance = this

        val config = YandexMetricaConfig.newConfigBuilder(BuildConfig.APP_METRICA_KEY).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)

        Kotpref.init(this)
        Kotpref.gson = Gson()
        runMigrationIfNeed(this)
        TaxiApi.Initialize()

        AppsFlyerLib.getInstance().init(BuildConfig.APPSFLYER_KEY, null, this)
        AppsFlyerLib.getInstance().startTracking(this)

        startKoin(this, listOf(applicationModule, networkModule, repositoryModule, viewModelModule))

        // The configured key gets the "android_sdk-" prefix.
        val intercomApiKey = "android_sdk-${BuildConfig.INTERCOM_API_KEY}"
        // The id may hold the literal text "null", which the check below treats the same as an
        // empty id.
        val intercomAppId = BuildConfig.INTERCOM_APP_ID

        // Intercom is only started when an app id is configured
        if (!TextUtils.isEmpty(intercomAppId) && intercomAppId != "null") {
            Intercom.initialize(this, intercomApiKey, intercomAppId)
        }
    }

    companion object {
        @get:Synchronized
        lateinit var instance: JumpApplication
            private set

        val applicationContext: Context
            get() = instance.applicationContext
    }
}

// Moves credentials from the old plain preferences into UserInfo
@SuppressLint("HardwareIds")
fun runMigrationIfNeed(context: Context) {
    // The migration runs only when a PIN is stored; phone and customer id are copied only if
    // present. All three keys are then removed, so later launches do nothing.
    val sharedPref = context.getSharedPreferences("BarankaPreferences", Context.MODE_PRIVATE)
    sharedPref.getString("PIN", null)?.let {
        UserInfo.pin = it
        sharedPref.getString("PHONE", null)?.let {
            UserInfo.phone = it
        }
        sharedPref.getString("CUSTOMER_ID", null)?.let {
            UserInfo.customerId = it
        }
        // This edit helper applies asynchronously, since commit defaults to false.
        sharedPref.edit { remove("PHONE"); remove("PIN"); remove("CUSTOMER_ID") }
    }
}
