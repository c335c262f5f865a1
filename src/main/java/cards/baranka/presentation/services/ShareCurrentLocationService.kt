/*
 * Runs a foreground service that tracks the device location while the working status from its
 * start intents is ONLINE or ACTIVE_ORDER, and uploads it through MainRepo at a fixed period. Each
 * start command maps an IsWorking api id to a status. updateWorkingStatus then either picks the
 * upload period from integer resources or, on OFFLINE, stops the service. Tracking first passes a
 * location-settings check, after which FusedLocationProviderClient updates reach locationCallback,
 * which rounds the fix, stores it in lastKnownLocation and posts it sticky on EventBus. A
 * single-thread scheduled executor reads lastKnownLocation each period and launches a coroutine
 * that sends it on the IO dispatcher. isTrackingLocation makes location updates get requested
 * once, while a status change only replaces the upload schedule.
 */
package cards.baranka.presentation.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import cards.baranka.R
import cards.baranka.data.local.IsWorking
import cards.baranka.data.repo.MainRepo
import cards.baranka.framework.arch.handleError
import cards.baranka.presentation.activities.WelcomeActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.get

class ShareCurrentLocationService: Service() {

  private lateinit var scheduledExecutorService: ScheduledExecutorService

  /**
   * Upload period while an order is active, in the unit given by timeUnit; lazy because resources
   * are only reachable once the service context is attached.
   */
  private val activeOrderPeriod by lazy {
    resources.getInteger(R.integer.current_location_active_order).toLong()
  }

  private val onlinePeriod by lazy {
    resources.getInteger(R.integer.current_location_online).toLong()
  }

  private val timeUnit by lazy {
    // The resource string must be an exact TimeUnit constant name, otherwise valueOf throws when
    // the first schedule is created.
    TimeUnit.valueOf(getString(R.string.current_location_time_unit))
  }

  /**
   * Handle of the current periodic upload; it is replaced on each status change so only one upload
   * loop runs.
   */
  private var scheduledTask: ScheduledFuture<*>? = null

  private lateinit var job: Job

  private lateinit var scope: CoroutineScope

  private lateinit var fusedLocationClient: FusedLocationProviderClient

  companion object {
    const val workingStatus = "card.baranka.working_status"
    private const val channelId = "cards.baranka.location"
    private const val channelName = "Текущее местаположение"
    private const val tag = "my_location_service"
  }

  /**
   * True from the moment updates are requested until OFFLINE, destruction or a failed settings
   * check; it keeps locationCallback from being registered twice.
   */
  private val isTrackingLocation = AtomicBoolean(false)

  private var currentWorkingStatus: IsWorking = IsWorking.OFFLINE

  private var mainRepo: MainRepo = get()

  /**
   * Most recent rounded fix from locationCallback; it is null until the first update arrives, and
   * the upload task skips its run while it is null.
   */
  private var lastKnownLocation: Location? = null

  override fun onCreate() {
    Log.i(tag, "onCreate")

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    job = Job()
    scope = CoroutineScope(Dispatchers.Main + job)

    val notificationIntent = Intent(this, WelcomeActivity::class.java)
    val pendingIntent = PendingIntent.getActivity(
        this,
        0,
        notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(this, notificationChannelId())
        .setContentIntent(pendingIntent)
        .setContentTitle("На линии")
        .setContentText("Режим приема/исполнения заказов")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setWhen(System.currentTimeMillis())
        .setColor(Color.WHITE)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .build()

    // Promotes the service to the foreground at creation, before any status arrives, under
    // notification id 1.
    startForeground(1, notification)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.i(tag, "onStartCommand")
    // With START_STICKY the system may restart the service with a null intent; then no status is
    // applied and nothing is scheduled.
    intent?.let {
      val workingStatusApi =
          it.getIntExtra(workingStatus, IsWorking.OFFLINE.apiStateId)
      // getValue throws if the api id has no entry in IsWorking.map; a missing extra falls back to
      // OFFLINE, which stops the service.
      updateWorkingStatus(IsWorking.map.getValue(workingStatusApi))
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent): IBinder? {
    Log.i(tag, "onBind")
    return null
  }

  override fun onDestroy() {
    Log.i(tag, "onDestroy")
    isTrackingLocation.set(false)
    // Stops fix delivery; shutdownNow also interrupts a running upload pass and drops pending
    // ones.
    fusedLocationClient.removeLocationUpdates(locationCallback)
    scheduledExecutorService.shutdownNow()
  }

  private fun notificationChannelId(): String {
    // Channels exist only from Android O, and creating an existing channel again has no effect; on
    // older versions the empty id is ignored by NotificationCompat.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
          channelId,
          channelName,
          NotificationManager.IMPORTANCE_NONE
      )
      channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      service.createNotificationChannel(channel)
      channelId
    } else {
      ""
    }
  }

  private fun updateWorkingStatus(isWorking: IsWorking) {
    Log.i(tag, "set working status $isWorking")
    // Example: ONLINE schedules uploads every onlinePeriod units; a later ACTIVE_ORDER reschedules
    // with activeOrderPeriod without requesting location updates again.
    when (isWorking) {
      IsWorking.ONLINE -> startShareCurrentLocation(onlinePeriod)
      IsWorking.ACTIVE_ORDER -> startShareCurrentLocation(activeOrderPeriod)
      IsWorking.OFFLINE -> {
        // Clearing the flag before stopSelf lets a later start request updates again; onDestroy
        // then removes the callback.
        isTrackingLocation.set(false)
        stopSelf()
      }
      else -> {}
    }
    currentWorkingStatus = isWorking
  }

  @Synchronized
  private fun startShareCurrentLocation(period: Long) {
    // Cancels the previous loop with interruption before scheduling the new one; @Synchronized
    // keeps two concurrent status changes from leaving two loops running.
    scheduledTask?.cancel(true)
    startTrackCurrentLocation()
    // An initial delay of 0 runs the first pass immediately, usually before any fix exists, so
    // that pass only logs; later passes send the latest fix.
    scheduledTask = scheduledExecutorService.scheduleAtFixedRate(
        {
          // Copied into a local so the null check and the send use the same fix even if the
          // callback replaces it in between.
          val location = lastKnownLocation
          if (location == null) {
            Log.e(tag, "last known location is null")
            return@scheduleAtFixedRate
          }
          Log.d(tag, "sending location $location")

          // The executor thread only launches the coroutine; the network call runs on IO, and
          // failures are passed to handleError on Main.
          scope.launch {
            withContext(Dispatchers.IO) {
              mainRepo.updateLocationData(location.latitude.toString(), location.longitude.toString())
                .onSuccess {
                  Log.i(tag, "success location sent")
                }.onFailure { error ->
                  withContext(Dispatchers.Main) {
                    handleError(error)
                  }
                }
            }
          }
        },
        0L,
        period,
        timeUnit
    )
  }

  /**
   * Requests location updates from the FusedLocationApi.
   */
  fun startTrackCurrentLocation() {
    // When already tracking, the existing callback keeps feeding lastKnownLocation, so only the
    // schedule changes.
    if (isTrackingLocation.get()) {
      Log.e(tag, "current location tracking already on")
      return
    }
    // Without fine location permission nothing is requested, yet the caller still schedules
    // uploads, which keep skipping because no fix arrives.
    if (ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
      Log.e(tag, "no permission to access fine location")
      return
    }
    // Set before the settings check finishes; a failed check clears it again, so the next status
    // change retries.
    isTrackingLocation.set(true)
    requestStartGps()
  }

  @SuppressLint("MissingPermission")
  fun requestStartGps() {
    // The same request serves both the settings check and the updates, so the check covers the 500
    // ms high-accuracy needs.
    val locationRequest = createLocationRequest()
    val builder = LocationSettingsRequest.Builder()
        .addLocationRequest(locationRequest)
        .setAlwaysShow(true) // Wifi, GPS dialog will be always show
    val client: SettingsClient = LocationServices.getSettingsClient(this)
    val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
    task.addOnSuccessListener { _ ->
      // all location settings are satisfied. The client can initialize
      // location requests here.
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }
    // Failure listeners run independently; the shared object only logs, and the next listener
    // resets tracking.
    task.addOnFailureListener(GpsSettingsFailureListener)
    task.addOnFailureListener { isTrackingLocation.set(false) }
  }

  private val locationCallback = object: LocationCallback() {
      override fun onLocationResult(res: LocationResult) {
        // Rounds to four decimal places in place on the Location object, e.g. 55.751244 becomes
        // 557512.44, rounds to 557512, then 55.7512; that same object is uploaded and posted.
        res.lastLocation.latitude =
            Math.round(res.lastLocation.latitude * 10_000) / 10_000.0
        res.lastLocation.longitude =
            Math.round(res.lastLocation.longitude * 10_000) / 10_000.0
        lastKnownLocation = res.lastLocation
        Log.d(tag, "location update received $lastKnownLocation")
        // Sticky posting keeps the latest fix in EventBus so subscribers that register later still
        // receive it.
        EventBus.getDefault().postSticky(lastKnownLocation)
      }
    }

  private fun createLocationRequest(): LocationRequest {
    return LocationRequest.create().apply {
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY
      // Both intervals are in milliseconds, so fixes arrive about twice a second regardless of the
      // upload period.
      fastestInterval = 500
      interval = 500
    }
  }
}
