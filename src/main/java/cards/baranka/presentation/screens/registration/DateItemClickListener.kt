/*
 * Opens a date picker for one EditText that holds a date as dd.MM.yyyy and writes the chosen date
 * back into it. A click first records the field as the screen's lastDatePickerText and then parses
 * its text. A valid date opens the picker on that date with the second listener. Anything else
 * opens it on the current date with the first listener.
 */
package cards.baranka.presentation.screens.registration

import android.view.View
import android.widget.EditText

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class DateItemClickListener(
    private val screen: RegistrationScreen,
    val textValue: EditText,
):
    View.OnClickListener {


    override fun onClick(v: View) {
        screen.lastDatePickerText = textValue
        var parseError = false
        // SimpleDateFormat is lenient by default, so a day of 32 rolls over into the next month
        // instead of failing the parse.
        val eDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        val calendar = Calendar.getInstance()
        try {
            val prefilledDate = eDateFormat.parse(textValue.text.toString())
            calendar.time = prefilledDate
        }
        catch (exception: ParseException) {
            // The field holds no valid date yet: open the picker on the current date
            parseError = true
            val calendarLocked: GregorianCalendar = Calendar.getInstance(Locale.getDefault()) as GregorianCalendar
            val datePicker = DatePickerFragment(calendarLocked, DateItemFirstOkListener(this))
            datePicker.show(screen.hostActivity.supportFragmentManager, null)

        }
        if (!parseError) {
            val calendarLocked: GregorianCalendar = calendar as GregorianCalendar
            val datePicker = DatePickerFragment(calendarLocked, DateItemSecondOkListener(this))
            datePicker.show(screen.hostActivity.supportFragmentManager, null)
        }

    }
}
