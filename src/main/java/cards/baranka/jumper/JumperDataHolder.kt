/*
 * Keeps per-service state for three fixed package names in a private SharedPreferences file, each
 * saved as a Gson JSON string of JumperTaxiModel, plus a separate online flag. The singleton is
 * built through getInstance, and its constructor either seeds the entries on first run or
 * reconciles stored statuses with what the package manager can launch. Reads such as allData and
 * isAnythingActive deserialize fresh objects on each call, so changes persist only through
 * updateTaxiServiceStatus, which enable and checkFirstInit also use.
 */
package cards.baranka.jumper

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import cards.baranka.R
import com.google.gson.Gson

class JumperDataHolder private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("jumper", Context.MODE_PRIVATE)
    private val gson = Gson()

    init {
        checkFirstInit(context)
    }

    /**
     * Returns newly deserialized models in a fixed order (keyYandex, keyGett, keyCityMobil), and
     * editing one of them does not save it.
     */
    val allData: List<JumperTaxiModel>
        get() {
            val list = ArrayList<JumperTaxiModel>()
            list.add(getFromJson(keyYandex))
            list.add(getFromJson(keyGett))
            list.add(getFromJson(keyCityMobil))
            return list
        }

    /**
     * Only keyYandex is checked, since checkFirstInit writes all three keys in a single edit.
     */
    private val isFirstLaunch: Boolean
        get() = prefs.getString(keyYandex, "")!!.isEmpty()

    val isAnythingActive: Boolean
        get() {
            for (model in allData) {
                if (model.taxiStatus === JumperTaxiModel.TaxiStatus.ENABLED) {
                    return true
                }
            }
            return false
        }

    /**
     * 첫 실행이면 서비스별 정보를 저장하고, 아니면 저장된 상태를 현재 설치 상태에 맞춘다
     */
    private fun checkFirstInit(context: Context) {
        Log.d("myLog", " JumperDataHolder checkFirstInit  ")
        // 처음 초기화
        if (isFirstLaunch) {
            // 처음 초기화 : 서비스가 설치, 미설치 여부 검색
            val yandex = JumperTaxiModel(keyYandex, R.drawable.ic_yandex, "\u042f\u043d\u0434\u0435\u043a\u0441 \u0422\u0430\u043a\u0441\u0438",
                    isAvailable(context, keyYandex))
            val gett = JumperTaxiModel(keyGett, R.drawable.ic_gett, "Gett",
                    isAvailable(context, keyGett))
            val cityMobil = JumperTaxiModel(keyCityMobil, R.drawable.ic_citymobil, "\u0421\u0438\u0442\u0438\u043c\u043e\u0431\u0438\u043b",
                    isAvailable(context, keyCityMobil))
            Log.d("myLog", "checkFirstInit keyYandex " + gson.toJson(yandex))
            Log.d("myLog", "checkFirstInit keyGett " + gson.toJson(gett))
            Log.d("myLog", "checkFirstInit keyCityMobil " + gson.toJson(cityMobil))
            prefs.edit()
                    .putString(keyYandex, gson.toJson(yandex))
                    .putString(keyGett, gson.toJson(gett))
                    .putString(keyCityMobil, gson.toJson(cityMobil))
                    .apply()
        }
        else {
            // For example, a stored ENABLED entry that is no longer launchable becomes
            // UNAVAILABLE, while a stored DISABLED entry that is installed stays DISABLED. A
            // stored UNAVAILABLE entry that is now launchable becomes ENABLED, and a missing
            // status becomes ERROR.
            for (model in allData) {
                if (model.taxiStatus == null) {
                    updateTaxiServiceStatus(model, JumperTaxiModel.TaxiStatus.ERROR)

                } else {
                    if (isAvailable(context, model.appPackage) == JumperTaxiModel.TaxiStatus.UNAVAILABLE) {
                        updateTaxiServiceStatus(model, JumperTaxiModel.TaxiStatus.UNAVAILABLE)
                    } else if (model.taxiStatus !== JumperTaxiModel.TaxiStatus.DISABLED && model.taxiStatus != isAvailable(context, model.appPackage)) {
                        // 꺼 두지 않은 서비스는 현재 설치 상태로 갱신
                        updateTaxiServiceStatus(model, isAvailable(context, model.appPackage))
                    }
                }

                Log.d("myLog", " " + model.appPackage + "  " + model.taxiIcon + "  " + model.taxiName + "  " + model.taxiStatus + " ")
            }
        }
    }

    /**
     * 서비스 설치 여부 점검
     */
    private fun isAvailable(context: Context, packageName: String): JumperTaxiModel.TaxiStatus {

        // android 7.0 미만에서는 얀덱스 사용 불가
        if (Build.VERSION.SDK_INT < 24 && packageName == JumperDataHolder.keyYandex) {
            // Below SDK 24 the keyYandex package gets ERROR rather than UNAVAILABLE, so during
            // reconciliation a non-disabled entry for it moves to ERROR.
            return JumperTaxiModel.TaxiStatus.ERROR
        }

        // 실행이 될 경우만 ENABLED
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        // An installed app with no launcher activity also yields null here and counts as
        // UNAVAILABLE.
        return if (launchIntent != null) {
            JumperTaxiModel.TaxiStatus.ENABLED
        } else {
            JumperTaxiModel.TaxiStatus.UNAVAILABLE
        }
    }

    /**
     * Reads the JSON saved under the package name, so callers depend on checkFirstInit having
     * stored every key first.
     */
    private fun getFromJson(packageName: String): JumperTaxiModel {
        return gson.fromJson(prefs.getString(packageName, ""), JumperTaxiModel::class.java)
    }

    internal fun goOnline(goOnline: Boolean) {
        // Stored apart from the service entries and read back by isOnline, which defaults to
        // false.
        prefs.edit().putBoolean(JumperDataHolder.KEY_IS_ONLINE, goOnline).apply()
    }

    val isOnline: Boolean
        get() = prefs.getBoolean(KEY_IS_ONLINE, false)

    /**
     * @param jumperTaxiModel     저장 할 택시 서비스 개별 정보
     * @param newStatus           새로운 상태 (null이면 토글)
     */
    internal fun updateTaxiServiceStatus(jumperTaxiModel: JumperTaxiModel, newStatus: JumperTaxiModel.TaxiStatus?) {
        var newStatus = newStatus
        Log.d("myLog", " updateTaxiServiceStatus newStatus $newStatus ")
        // A null status toggles: ENABLED becomes DISABLED, while DISABLED, UNAVAILABLE, ERROR or
        // null all become ENABLED.
        if (newStatus == null) {
            // ENABLED <-> DISABLED 토글
            newStatus = if (jumperTaxiModel.taxiStatus === JumperTaxiModel.TaxiStatus.ENABLED) {
                JumperTaxiModel.TaxiStatus.DISABLED
            } else {
                JumperTaxiModel.TaxiStatus.ENABLED
            }
        }

        jumperTaxiModel.taxiStatus = newStatus
        // The passed model is changed in place and then saved. apply updates the in-memory
        // preferences at once and writes to disk later.
        prefs.edit().putString(jumperTaxiModel.appPackage, gson.toJson(jumperTaxiModel)).apply()
    }

    fun enable(service: String) {
        // A package name that matches no stored entry changes nothing.
        allData.firstOrNull { it.appPackage == service }
                ?.let { updateTaxiServiceStatus(it, JumperTaxiModel.TaxiStatus.ENABLED) }
    }

    companion object {

        /**
         * Volatile, so a write from one thread is seen by other threads.
         */
        @Volatile
        var isSwitching = false

        private lateinit var instanceJumperDataHolder: JumperDataHolder

        val keyYandex = "ru.yandex.taximeter"
        val keyGett = "com.gettaxi.dbx.android"
        val keyCityMobil = "ru.citymobil.driver"
        val KEY_IS_ONLINE = "KEY_IS_ONLINE"

        @Synchronized
        fun getInstance(context: Context): JumperDataHolder {
            // Once the holder exists, the first context is kept and later contexts are ignored.
            return if (::instanceJumperDataHolder.isInitialized) {
                instance
            } else {
                instanceJumperDataHolder = JumperDataHolder(context)
                instanceJumperDataHolder
            }
        }

        /**
         * Reading this before getInstance has created the holder throws, because the lateinit
         * field is still unset.
         */
        val instance: JumperDataHolder
            @Synchronized
            get() = instanceJumperDataHolder

    }

}
