/*
 * Shows a driver's referral bonuses per period. Each start asks TaxiApi for the list of periods
 * and fills a spinner with their names. Picking a period requests that period's history by its
 * start and end. The reply fills the total bonus, the update time, a list of conditions and a list
 * of drivers, each row inflated into its own LinearLayout. periods and periodNames share indexes,
 * so a spinner position picks its Period. currentPeriodPosition, set on selection, is read later
 * when the conditions label is drawn.
 */
package cards.baranka.presentation.activities

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.callbacks.ICallbackReferralHistoryByPeriod
import cards.baranka.data.callbacks.ICallbackReferralPeriods
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod.Conditions
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod.Drivers
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod.HistoryByPeriod
import cards.baranka.data.dataModels.ApiResponseReferralPeriods.Period
import cards.baranka.data.local.AppPage
import cards.baranka.data.server.TaxiApi

class ReferralProgramActivity : GenericActivityNavBar() {

    override fun getCurrentAppPage(): AppPage {
        return AppPage.REFERAL_BONUSES
    }

    /**
     * Last period list the server returned; onItemSelected looks periods up here by spinner
     * position.
     */
    var periods: List<Period>? = null
    /**
     * Kept index-aligned with periods: a period with a null name gets an empty string rather than
     * being skipped, so spinner position i still maps to periods[i].
     */
    var periodNames: ArrayList<String> = ArrayList()
    /**
     * Spinner position of the chosen period. setConditionsLabelText writes label text only while
     * this is 0, the first period, and hides the label for any other position.
     */
    var currentPeriodPosition: Int = 0

    /**
     * Last non-null history reply; in this class it is only stored and logged.
     */
    var historyByPeriod: HistoryByPeriod? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_program)
    }

    /**
     * onStart runs on every return to the foreground, so periods, spinner and history are reloaded
     * each time, with the progress bar shown until a reply arrives.
     */
    override fun onStart() {
        super.onStart()

        val color = resources.getColor(R.color.referral_program_activity_header)
        setHeaderColor(color)
        setToolbarTitle(getTitleFromAppPage(getCurrentAppPage()))
        setVisibilityToProgressBar(true)
        loadPeriods()
    }

    private fun setToolbarTitle(title: String) {
        navbarTitle = title
    }

    fun setMenuHeaderVisibility(isVisible: Boolean) {
        headerVisibility = isVisible
    }

    private fun setVisibilityToProgressBar(isVisible: Boolean) {
        val progressBarFrameLayout: FrameLayout = findViewById(R.id.referralProgramProgressBar)
        progressBarFrameLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun loadPeriods() {
        TaxiApi.getReferralPeriods(object: ICallbackReferralPeriods {
            override fun Success(periods: List<Period>?) {
                if (periods != null) {
                    this@ReferralProgramActivity.periods = periods
                    // Cleared before refilling so a reload on a later onStart does not append the
                    // names a second time.
                    periodNames.clear()
                    for (period in periods) {
                        val name = period.name
                        if (name != null) {
                            periodNames.add(name)
                            // Runs once per named period, so the adapter and listener are rebuilt
                            // each time; with three named periods the spinner is built three times
                            // and the last build holds all names. If no period has a name, the
                            // spinner is never built here.
                            setSpinner()
                        } else {
                            periodNames.add("")
                        }
                    }
                    // Without periods no history is asked for, which would hide the bar.
                    if (periods.isEmpty()) setVisibilityToProgressBar(false)

                    Log.d("error", "getReferralPeriods periods " + this@ReferralProgramActivity.periods)

                } else {
                    setVisibilityToProgressBar(false)
                    Log.d("error", "getReferralPeriods periods " + this@ReferralProgramActivity.periods)
                }
            }

            override fun fail(error: String) {
                setVisibilityToProgressBar(false)
                Log.d("error", "getReferralPeriods error " + error)
            }

            override fun error(throwable: Throwable) {
                setVisibilityToProgressBar(false)
                Log.d("error", "getReferralPeriods throwable " + throwable)
            }
        })
    }

    /**
     * Appends the ruble sign after a space: "120" becomes "120 ₽".
     */
    private fun setTotalBonus(bonus: String) {
        val bonusText = "$bonus ₽"

        val bonusTextView: TextView = findViewById(R.id.amount)
        bonusTextView.text = bonusText
    }

    private fun setTimeUpdateData(time: String) {
        val timeTextView: TextView = findViewById(R.id.timeUpdateData)
        timeTextView.text = time
    }

    /**
     * Mode "1" shows the all-conditions label, "0" the one-of-conditions label, and any other
     * string clears the text. These texts apply only to the first period; other periods get the
     * label hidden instead.
     */
    private fun setConditionsLabelText(conditionMode: String) {
        if (currentPeriodPosition == 0) {
            if (conditionMode == "1") {
                val conditionsLabelTextView: TextView = findViewById(R.id.conditionsLabel)
                conditionsLabelTextView.text = resources.getString(R.string.referral_program_all_conditions_label)
            } else if (conditionMode == "0") {
                val conditionsLabelTextView: TextView = findViewById(R.id.conditionsLabel)
                conditionsLabelTextView.text = resources.getString(R.string.referral_program_one_of_conditions_label)
            } else {
                val conditionsLabelTextView: TextView = findViewById(R.id.conditionsLabel)
                conditionsLabelTextView.text = ""
            }
        } else {
            val conditionsLabelTextView: TextView = findViewById(R.id.conditionsLabel)
            conditionsLabelTextView.visibility = View.GONE
        }

    }

    /**
     * Binds periodNames through the period item layouts. Selecting an item records its position
     * and requests that period's history.
     */
    private fun setSpinner() {
        val spinnerAdapter = ArrayAdapter (this, R.layout.item_spinner_period, periodNames)
        spinnerAdapter.setDropDownViewResource(R.layout.item_dropdown_spinner_period)

        val spinner: Spinner = findViewById(R.id.spinnerItem)
        spinner.adapter = spinnerAdapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View,
                position: Int, id: Long
            ) {
                currentPeriodPosition = position
                Log.d("myLog", "Position $position")
                // Relies on periods and periodNames having the same indexes; a null periods list
                // gives no request.
                val period = periods?.get(position)
                if (period != null) {
                    getReferralHistory(period)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Selects the first period so its history is shown without user action.
        findViewById<Spinner>(R.id.spinnerItem).setSelection(0)
    }

    private fun getReferralHistory(period: Period) {
        // The progress bar is shown for every request. It is hidden again by setDataFromHistory,
        // by an empty reply or by the fail and error callbacks.
        setVisibilityToProgressBar(true)
        // The period's own start and end are passed unchanged as the range of the request.
        TaxiApi.getReferralHistoryByPeriod(period.start, period.end, object: ICallbackReferralHistoryByPeriod {
            override fun Success(historyByPeriod: HistoryByPeriod?) {
                if (historyByPeriod != null) {
                    this@ReferralProgramActivity.historyByPeriod = historyByPeriod
                    setDataFromHistory(historyByPeriod)
                    Log.d("error", "getReferralHistory historyByPeriod " + this@ReferralProgramActivity.historyByPeriod)
                } else {
                    setVisibilityToProgressBar(false)
                    Log.d("error", "getReferralHistory historyByPeriod " + this@ReferralProgramActivity.historyByPeriod)
                  }
            }

            override fun fail(error: String) {
                setVisibilityToProgressBar(false)
                Log.d("error", "getReferralPeriods error " + error)
            }

            override fun error(throwable: Throwable) {
                setVisibilityToProgressBar(false)
                Log.d("error", "getReferralPeriods throwable " + throwable)
            }
        })
    }

    /**
     * Views are filled first and the progress bar is hidden last, after every section is drawn.
     */
    private fun setDataFromHistory(historyData: HistoryByPeriod) {
        setTotalBonus(historyData.totalBonus.toString())
        setTimeUpdateData(historyData.driverActualDate.toString())
        setConditions(historyData)
        setDrivers(historyData)
        setVisibilityToProgressBar(false)
    }

    /**
     * With conditions, the list and label are shown and old rows removed before new ones are
     * added, so a second reply replaces rows rather than stacking them; without them, both are
     * hidden.
     */
    private fun setConditions(history: HistoryByPeriod) {
        var historyConditions = history.conditions
        var conditions: ArrayList<Conditions> = ArrayList()

        if (!historyConditions.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.conditionListLinearLayout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.conditionsLabel).visibility = View.VISIBLE

            for (item in historyConditions) {
                conditions.add(item)
            }
            findViewById<LinearLayout>(R.id.conditionListLinearLayout).removeAllViewsInLayout()
            for (item in conditions) {
                createConditionItem(item)
            }
        } else {
            Log.d("error", "historyConditions.isNullOrEmpty()")
            findViewById<LinearLayout>(R.id.conditionListLinearLayout).visibility =
                View.GONE
            findViewById<TextView>(R.id.conditionsLabel).visibility = View.GONE
        }
        // Called after the visibility above is set, so for any period but the first it can hide
        // the label that was just made visible.
        setConditionsLabelText(history.strictConditionMode.toString())
    }

    /**
     * Inflates one row against the list as parent with attachToRoot false, so the row gets the
     * list's layout params, then adds it to the list at the end.
     */
    private fun createConditionItem(condition: Conditions) {
        val layoutInflater = LayoutInflater.from(this@ReferralProgramActivity)
        val conditionItem = layoutInflater.inflate(R.layout.item_condition_bonus, findViewById<LinearLayout>(
            R.id.conditionListLinearLayout), false)
        val iconTrueImage: Drawable = resources.getDrawable(R.drawable.ic_condition_true)
        val iconFalseImage = resources.getDrawable(R.drawable.ic_condition_false)

        // Item view ids come from the ya.taksi.rabota resource class
        val conditionDone = conditionItem.findViewById<TextView>(ya.taksi.rabota.R.id.conditionDone)
        val conditionRequired = conditionItem.findViewById<TextView>(ya.taksi.rabota.R.id.conditionRequired)
        val conditionLabel = conditionItem.findViewById<TextView>(ya.taksi.rabota.R.id.conditionLabel)
        val conditionImage = conditionItem.findViewById<ImageView>(ya.taksi.rabota.R.id.conditionImage)

        conditionDone.text = condition.doneValue
        conditionRequired.text = condition.totalValue
        // A colon follows the name, e.g. a name "Trips" shows as "Trips:".
        conditionLabel.text = condition.name + ":"

        // Only the string "1" counts as done; any other value, including null, shows the false
        // icon.
        if (condition.isDone == "1") {
            conditionImage.setImageDrawable(iconTrueImage)
        } else {
            conditionImage.setImageDrawable(iconFalseImage)
        }

        findViewById<LinearLayout>(
            R.id.conditionListLinearLayout).addView(conditionItem)
    }

    /**
     * Same pattern as setConditions: old rows are removed before adding, and an empty or null list
     * shows the no-drivers message in place of the list.
     */
    private fun setDrivers (history: HistoryByPeriod) {
        var historyDrivers = history.drivers
        var drivers: ArrayList<Drivers> = ArrayList()

        if (!historyDrivers.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.driverListLinearLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.noDriversMessage).visibility = View.GONE

            findViewById<LinearLayout>(R.id.driverListLinearLayout).removeAllViewsInLayout()
            for (item in historyDrivers) {
                drivers.add(item)
            }
            for (item in drivers) {
                createDriverItem(item)
            }
        } else {
            Log.d("error", "historyDrivers.isNullOrEmpty()")
            findViewById<TextView>(R.id.noDriversMessage).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.driverListLinearLayout).visibility = View.GONE
        }
    }

    /**
     * Fills one driver row with name, bonus, creation date, trip count and trip sum as given by
     * the server, then appends it to the driver list.
     */
    private fun createDriverItem(driver: Drivers) {
        val layoutInflater = LayoutInflater.from(this@ReferralProgramActivity)
        val driverItem = layoutInflater.inflate(R.layout.item_driver_bonus, findViewById<LinearLayout>(
            R.id.driverListLinearLayout), false)

        val driverName = driverItem.findViewById<TextView>(ya.taksi.rabota.R.id.driverName)
        val bonusAmount = driverItem.findViewById<TextView>(ya.taksi.rabota.R.id.bonusAmount)
        val date = driverItem.findViewById<TextView>(ya.taksi.rabota.R.id.date)
        val tripsNumber = driverItem.findViewById<TextView>(ya.taksi.rabota.R.id.tripsNumber)
        val tripsAmount = driverItem.findViewById<TextView>(ya.taksi.rabota.R.id.tripsAmount)

        driverName.text = driver.driverName
        bonusAmount.text = driver.bonus
        date.text = driver.driverCreationDate
        tripsNumber.text = driver.tripsCount
        tripsAmount.text = driver.tripsSum

        findViewById<LinearLayout>(
            R.id.driverListLinearLayout).addView(driverItem)
    }
}
