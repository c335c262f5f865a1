/*
 * Writes the date picked for a field that already held a parsable date back into it as dd.MM.yyyy,
 * formatting with the picker's own calendar.
 */
package cards.baranka.presentation.screens.registration

import java.text.SimpleDateFormat
import java.util.Locale

import java.util.GregorianCalendar

class DateItemSecondOkListener (private val parent: DateItemClickListener): DatePickerFragment.OkButtonListener {

    override fun dateIsSelected(calendar: GregorianCalendar) {
        val eDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        eDateFormat.calendar = calendar
        val formattedDate = eDateFormat.format(calendar.time)
        parent.textValue.setText(formattedDate)
    }
}
