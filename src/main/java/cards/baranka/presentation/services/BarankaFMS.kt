/*
 * Receives Firebase Cloud Messaging events. Each incoming message goes to the Intercom client when
 * it recognises the payload. Otherwise an activity is opened: WelcomeActivity with a news flag
 * when the data has no TYPE key, or MainActivity carrying every data entry as a string extra plus
 * a TIMESTAMP. Refreshed tokens are forwarded to Intercom.
 */
package cards.baranka.presentation.services

import android.content.Intent
import android.util.Log

import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.WelcomeActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.intercom.android.sdk.push.IntercomPushClient

import java.util.Date

class BarankaFMS : FirebaseMessagingService() {


    /**
     * One client per service instance, shared by the message and token callbacks.
     */
    private val intercomPushClient=IntercomPushClient()

    override fun onMessageReceived(msg: RemoteMessage) {
        Log.d(tag, "msg received: $msg")
        val data = msg.data
        if(intercomPushClient.isIntercomPush(data)){
            intercomPushClient.handlePush(application,data)
        }else {
            if (msg.data["TYPE"] == null) {
                val intent = Intent(applicationContext, WelcomeActivity::class.java)
                // NEW_TASK is needed because the activity is started from a service, not an
                // activity context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("EXTRA_START_NEWS", true)
                startActivity(intent)
            } else {
                val intent = Intent(applicationContext, MainActivity::class.java)
                // CLEAR_TOP finishes activities above an existing MainActivity in the task, so
                // that instance handles the new extras.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                msg.data.entries.forEach {
                    intent.putExtra(it.key, it.value.toString())
                }
                // Holds the receive time in epoch milliseconds, as a string.
                intent.putExtra("TIMESTAMP", Date().time.toString())
                startActivity(intent)
            }
        }
    }



    override fun onNewToken(token: String) {
        super.onNewToken(token)
        intercomPushClient.sendTokenToIntercom(application,token)
    }


    companion object{
        private const val tag="FMS"
    }


}
