/*
 * Opens a date picker for one text field and writes the chosen date back in the screen's
 * DATE_PICKER_FORMAT. The picker starts at the date already typed in the field, or at today when
 * that text does not parse.
 */
package cards.baranka.presentation.screens

import android.view.View
import android.widget.EditText
import cards.baranka.presentation.screens.registration.DatePickerFragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class ContractScreenNewDateItemClickListener(private val screen: ContractScreenNew, private val textValue: EditText):View.OnClickListener {
    override fun onClick(v: View) {
        // Stores the field that the picker belongs to on the shared screen object.
        screen.lastDatePickerText = textValue
        // Locale.US, used here and in both callbacks, keeps parsing and formatting independent of
        // the device locale.
        val sdf = SimpleDateFormat(
            screen.DATE_PICKER_FORMAT,
            Locale.US
        )
        val calendar = Calendar.getInstance()
        var exception = false
        try {
            // Empty or malformed text, such as an empty field, throws ParseException and sends
            // control to the today branch.
            val date = sdf.parse(textValue.text.toString())
            calendar.time = date
        } catch (e: ParseException) {
            exception = true
        }
        if (exception) {
            // The fallback start date is the current moment in the default locale.
            val myCalendar = Calendar.getInstance(Locale.getDefault()) as GregorianCalendar
            val okButtonListener =
                object : DatePickerFragment.OkButtonListener {
                    override fun dateIsSelected(calendar: GregorianCalendar) {
                        val sdf =
                            SimpleDateFormat(
                                screen.DATE_PICKER_FORMAT,
                                Locale.US
                            )
                        // Formatting with the picker's calendar keeps its time zone and calendar
                        // system.
                        sdf.calendar = calendar
                        val date: String = sdf.format(calendar.time)
                        textValue.setText(date)
                    }
                }
            DatePickerFragment(myCalendar, okButtonListener).show(
                screen.fa.getSupportFragmentManager(),
                null
            )
        }

        if (!exception) {
            // The parsed calendar becomes the picker's starting date, so reopening the field shows
            // the day that was chosen before.
            val myCalendar = calendar as GregorianCalendar
            val okButtonListener =
                object : DatePickerFragment.OkButtonListener {
                    override fun dateIsSelected(calendar: GregorianCalendar) {
                        val sdf =
                            SimpleDateFormat(
                                screen.DATE_PICKER_FORMAT,
                                Locale.US
                            )
                        sdf.calendar = calendar
                        val date: String = sdf.format(calendar.time)
                        textValue.setText(date)
                    }
                }
            DatePickerFragment(myCalendar, okButtonListener).show(
                screen.fa.supportFragmentManager,
                null
            )
        }
    }
    }
