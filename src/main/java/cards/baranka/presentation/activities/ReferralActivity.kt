/*
 * Shows the user's referral code and the program conditions, and lets the user copy the code or
 * share an invite. Each onStart asks TaxiApi for the referral info of the stored phone and device
 * id and binds the three click handlers. The Success callback fills referralCode and
 * inviteMessage, which the copy and share handlers read later. Until that response arrives, both
 * fields keep their initial empty values, so a tap before then copies or shares without a code.
 */
package cards.baranka.presentation.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackReferralInfo
import cards.baranka.data.dataModels.ApiResponseReferralInfo
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi

class ReferralActivity : GenericActivityNavBar() {
    /**
     * Set only in the Success callback and read on each copy or share tap.
     */
    var referralCode: String? = ""
    var inviteMessage: String? = ""


    override fun getCurrentAppPage(): AppPage {
        return AppPage.REFER_FRIEND
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_referral)
        // The title comes from the base class lookup for REFER_FRIEND.
        navbarTitle = getTitleFromAppPage(getCurrentAppPage())
    }
    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so the info is fetched again and the
        // listeners are rebound each time.
        refreshReferralInfo()

        val buttonReadAll:TextView? = findViewById(R.id.buttonReadAll)
        buttonReadAll?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val scrollView: ScrollView? = findViewById(R.id.scrollView)

                if (scrollView != null) {
                    scrollView.scrollTo(0, scrollView.bottom)

                }
            }
        })

        val buttonShareApp: Button? = findViewById(R.id.buttonShareApp)
        buttonShareApp?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openShareActivity()

            }
        })

        val codeSquareBuffer: ImageView? = findViewById(R.id.codeSquareBuffer)
        codeSquareBuffer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is empty; only the code text is offered for pasting, and the
                // toast names the copied code.
                val clip = ClipData.newPlainText("", referralCode)
                clipboard.setPrimaryClip(clip)
                val toast = Toast.makeText(this@ReferralActivity, "Номер $referralCode скопирован", Toast.LENGTH_SHORT)
                toast.show()
            }
        })
    }

    private fun showReadAllButton() {
        val displayMetrics = resources
        val dpWidth = displayMetrics.configuration.screenWidthDp
        val dpHeight = displayMetrics.configuration.screenHeightDp
        val dpi = displayMetrics.configuration.densityDpi

        val scrollViewHeightBefore = findViewById<ScrollView>(R.id.scrollView).layoutParams.height
        val scrollViewHeightAfter = findViewById<ScrollView>(R.id.scrollView).layoutParams.height
        val buttonPanelHeight = findViewById<LinearLayout>(R.id.buttonPanel).layoutParams.height
        val buttonShareAppHeight = findViewById<Button>(R.id.buttonShareApp).layoutParams.height
        val constraintLayoutHeight = findViewById<ConstraintLayout>(R.id.constraintLayout).layoutParams.height

    }


    private fun refreshReferralInfo() {

        TaxiApi.getReferralInfo(
            UserInfo.phone,
            UserInfo.deviceId,
            object : ICallbackReferralInfo {
                override fun Success(referralInfo: ApiResponseReferralInfo.ReferralInfo) {
                    inviteMessage = referralInfo.text
                    referralCode = referralInfo.code
                    findViewById<TextView>(R.id.code).text = referralCode
                    val sequence: Spanned
                    val conditions = referralInfo.conditions
                    // FROM_HTML_MODE_COMPACT needs API 24 (N), so older devices use the
                    // single-argument form, which is deprecated from that level on.
                    sequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(conditions, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        Html.fromHtml(conditions)
                    }
                    findViewById<TextView>(R.id.conditionsLabel).text = sequence


                }
                // An error or a failure changes nothing: the code and conditions views keep their
                // previous content, and the fields keep their last values.
                override fun error(throwable: Throwable) {
                }

                override fun fail(error: String) {
                }
            }
        )
    }



    private fun openShareActivity() {
            var shareMessage = ""
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                val pages = UserInfo.appPages?.pages

                pages?.let {

                    for (page in pages) {
                        if (page.type == getCurrentAppPage().type) {
                            val url = page.data?.referUrl
                            break
                        }

                    }
                }
                // Example: inviteMessage "Join" and code "AB12" give
                // "Join&referrer=AB12&utm_source=social" followed by two newlines. shareMessage is
                // still empty at this point, so it adds nothing.
                shareMessage =
                    "${shareMessage + inviteMessage + "&referrer=$referralCode"}&utm_source=social\n\n"
                Log.d("myLog", " shareMessage $shareMessage")

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                // The chooser lets the user pick the target app for the plain-text intent, with
                // "choose one" as its title.
                startActivity(Intent.createChooser(shareIntent, "choose one"))
            } catch (e: Exception) {
                e.toString()
            }
    }

}
