/*
 * Writes the date picked for a field that held no parsable date back into that field as
 * dd.MM.yyyy, formatting with the picker's calendar.
 */
package cards.baranka.presentation.screens.registration

import java.text.SimpleDateFormat
import java.util.Locale

import java.util.GregorianCalendar

class DateItemFirstOkListener (private val parent: DateItemClickListener): DatePickerFragment.OkButtonListener {

    override fun dateIsSelected(calendar: GregorianCalendar) {
        val eDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        eDateFormat.calendar = calendar
        val formattedDate = eDateFormat.format(calendar.time)
        parent.textValue.setText(formattedDate)

    }
}
