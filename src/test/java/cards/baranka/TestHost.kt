package cards.baranka

import android.content.pm.Signature
import android.provider.Settings

import backend.StandInServer

import cards.baranka.data.local.UserInfo

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import retrofit2.Retrofit

/**
 * What the job tests share: the stand-in server, a device id as a phone has one, and a driver who
 * has logged in before.
 */
object TestHost {
    /** The seeded driver of stubs/server/backend/data.json. */
    const val PHONE = "79991234567"
    const val DEVICE_ID = "robolectric-device"
    const val PIN = "1234"
    const val PARK = "101"

    /**
     * From @BeforeClass: the application reads the server's URL (BuildConfig.API_URL) once, when it first starts.
     * Retrofit posts its callbacks to the main looper only on a VM that calls itself Dalvik, as a phone's does; it
     * asks once, on its first use in Robolectric's sandbox, so the name is put back for the tests outside it.
     */
    @JvmStatic
    fun startServer() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
        StandInServer.start()
    }

    /**
     * From @Before: the server's seed state, and what a phone has that Robolectric's does not: the
     * ANDROID_ID the app takes as its device id, and a signing certificate (MainActivity logs its hash).
     */
    @JvmStatic
    fun reset() {
        StandInServer.reset()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
    }

    /** The state a finished login leaves: the server knows the driver, UserInfo holds phone, PIN, device and park. */
    @JvmStatic
    fun signIn() {
        StandInServer.signIn(PHONE)
        UserInfo.phone = PHONE
        UserInfo.pin = PIN
        UserInfo.deviceId = DEVICE_ID
        UserInfo.customerId = PARK
        UserInfo.agreementApplied = true
    }
}
