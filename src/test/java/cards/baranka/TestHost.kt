/*
 * State shared by the Robolectric tests. startServer must run once per class, before the
 * application first starts. reset runs before each test and restores the server's seed, the device
 * settings and the app's process-wide objects. signIn then writes the state a finished login
 * leaves. idle, waitFor and until run the paused main looper on its own clock and sleep between
 * steps, so replies from the server's threads can be posted and handled.
 */
package cards.baranka

import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import backend.StandInServer

import cards.baranka.data.GlobalData
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.utils.AppState

import com.squareup.picasso.PicassoProvider

import java.time.Duration

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus

import org.robolectric.Robolectric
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
    /**
     * reset writes it as ANDROID_ID and signIn writes it into UserInfo, so both report the same
     * device.
     */
    const val DEVICE_ID = "robolectric-device"
    /**
     * The PIN signIn stores; tests that create a PIN by typing it choose their own.
     */
    const val PIN = "1234"
    /**
     * The customer id signIn stores as the chosen park.
     */
    const val PARK = "101"

    /**
     * From @BeforeClass: the application reads the server's URL (BuildConfig.API_URL) once, when it first starts.
     * Retrofit posts its callbacks to the main looper only on a VM that calls itself Dalvik, as a phone's does; it and
     * OkHttp pick their platform once (per class loader), so the VM's name is given back after, for the plain JUnit tests.
     */
    @JvmStatic
    fun startServer() {
        val vm = System.getProperty("java.vm.name")
        // Set before the first Retrofit.Builder and OkHttpClient are created, since that is when
        // each chooses its platform.
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        // Both objects are created only for that side effect and then dropped.
        OkHttpClient()
        System.setProperty("java.vm.name", vm)
        StandInServer.start()
    }

    /**
     * From @Before: the server's seed state, and what a phone has that Robolectric's does not: the
     * ANDROID_ID the app takes as its device id, a signing certificate (MainActivity logs its hash) and
     * Picasso's content provider; and the app's state of a fresh install.
     */
    @JvmStatic
    fun reset() {
        StandInServer.reset()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // The signature's content is not checked here, only that one exists.
        // getInternalMutablePackageInfo changes the PackageInfo the shadow package manager hands
        // out.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        // A phone creates the providers that the libraries' manifests declare; Robolectric does not. Picasso's hands
        // Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // UserInfo and GlobalData are process-wide and outlive a test in the same sandbox: each test starts as a fresh
        // install does.
        UserInfo.clear()
        GlobalData.START_NEWS_FROM_NOTIFICATION = false
        GlobalData.changeAppState = null
        GlobalData.lastAppState = AppState.Start
        // So is the EventBus, whose subscribers would be the screens of activities earlier tests left running.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // And FileProvider's roots, which hold the data folder of the test that first asked for a photo's uri.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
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

    /** The main looper run on for [ms] of its clock, then a pause in which the server's replies come in. */
    @JvmStatic
    fun idle(ms: Long = 50) {
        // idleFor advances the looper's clock and runs every task that falls due. The real 20 ms
        // sleep then gives threads outside the looper time to post their replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(20)
    }

    /** The value once it is not null, the looper running on meanwhile (15 s of its clock at most). */
    fun <T> waitFor(what: String, value: () -> T?): T {
        // 300 rounds of 50 ms of looper clock make the 15 s limit; the sleeps add at least 6 s of
        // real time (300 × 20 ms) before the timeout.
        repeat(300) {
            idle()
            // Checked after each idle, so even the first check has one round behind it; the first
            // non-null value ends the wait.
            value()?.let { return it }
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The looper run on until [done] holds, as [waitFor]. */
    fun until(what: String, done: () -> Boolean) {
        // Unit serves as the non-null marker, turning the condition into the nullable value
        // waitFor expects.
        waitFor(what) { if (done()) Unit else null }
    }
}
