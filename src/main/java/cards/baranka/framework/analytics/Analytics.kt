/*
 * Fire-and-forget analytics reports keyed by name alone: YandexMetrica, Facebook App Events, then
 * AppsFlyer; the last two take the application context from JumpApplication.
 */
package cards.baranka.framework.analytics

import cards.baranka.JumpApplication
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.yandex.metrica.YandexMetrica

/**
 * Each report goes to one analytics service by event name alone; Java calls these through AnalyticsKt.
 */
fun reportAppEvent(name: String) {
    YandexMetrica.reportEvent(name)
}

fun reportFbEvent(name: String) {
    AppEventsLogger.newLogger(JumpApplication.applicationContext).logEvent(name)
}

fun reportAppsFlyerEvent(name: String) {
    // emptyMap sends the event with no extra values.
    AppsFlyerLib.getInstance().trackEvent(JumpApplication.applicationContext, name, emptyMap())
}
