package cards.baranka.presentation.screens.registration

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.Screen
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RegistrationScreen : Screen() {

    protected lateinit var fields: List<CreateRequisiteScreen.Field>

    private var selectionFields: List<SelectionField>? = null
    private var checkBoxFields: List<CheckboxField>? = null

    lateinit var registrationFields: List<ApiResponseGetRegistrationFields.Field>

    companion object {
        fun hideKeyboard(ma: Activity) {
            val imm: InputMethodManager =
                ma.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view: View = ma.currentFocus ?: View(ma)
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            imm.apply {
                // Any failure while hiding the keyboard is swallowed, so callers never see an
                // exception.
                try {
                    hideSoftInputFromWindow(view.windowToken, 0)
                }catch (e: Exception) {
                }
            }
        }

        // Looks up the widget whose name exactly matches title, case-sensitively. Text fields are
        // searched first, then checkboxes, then spinners, and the first match wins. Null means no
        // widget has that name. selectionFields and checkBoxFields must be non-null, because the
        // !! throws otherwise.
        private fun getValueForTitle(
            title: String,
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): String? {
            for (i in fields.indices) {
                if (fields[i].name.compareTo(title) == 0) {
                    return fields[i].editText.text.toString()
                }
            }
            for (i in checkBoxFields!!.indices) {
                if (checkBoxFields[i].name.compareTo(title) == 0) {
                    // Checkboxes are reported as "1" or "0", the same forms updateFields accepts
                    // as checked or unchecked.
                    return if (checkBoxFields[i].checkBox.isChecked) "1" else "0"
                }
            }
            for (i in selectionFields!!.indices) {
                if (selectionFields[i].name.compareTo(title) == 0) {
                    // A spinner with nothing selected reports an empty string rather than being
                    // skipped.
                    return selectionFields[i].spinner.selectedItem?.toString() ?: ""
                }
            }
            return null
        }

        fun createFieldsJsonArray(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): String {
            val jArray = JsonArray()
            // Titles with no matching widget are left out, so the array can be shorter than
            // registrationFields. Each entry looks like {"id":…,"title":"Phone","value":"1"}.
            for (i in registrationFields.indices) {
                try {
                    val title = registrationFields[i].title
                    getValueForTitle(
                        title,
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields
                    )?.let { value ->
                        val jGroup = JsonObject()
                        jGroup.addProperty("id", registrationFields[i].id)
                        jGroup.addProperty("title", registrationFields[i].title)
                        jGroup.addProperty("value", value)
                        jArray.add(jGroup)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            jArray.toString()
            return jArray.toString()
        }

        fun createFieldsJson(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>
        ): JSONArray {
            val jArray = JSONArray()
            // This builds the same entries as createFieldsJsonArray, as an org.json array instead
            // of a Gson string.
            for (i in registrationFields.indices) {
                val jGroup = JSONObject()
                try {
                    val title = registrationFields[i].title
                    getValueForTitle(
                        title,
                        fields,
                        selectionFields,
                        checkBoxFields,
                        registrationFields
                    )?.let { value ->
                        jGroup.put("id", registrationFields[i].id)
                        jGroup.put("title", registrationFields[i].title)
                        jGroup.put("value", value)
                        jArray.put(jGroup)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return jArray
        }

        fun setCreateButtonEnabled(state: Boolean, buttonApply: Button) {
            buttonApply.isEnabled = state
            if (state) {
                buttonApply.alpha = 1f
            } else {
                // A disabled button stays visible but faded to 30% opacity.
                buttonApply.setAlpha(0.3f)
            }
        }

        fun updateFields(
            fields: List<CreateRequisiteScreen.Field>,
            selectionFields: List<SelectionField>?,
            checkBoxFields: List<CheckboxField>?,
            registrationFields: List<ApiResponseGetRegistrationFields.Field>,
            listener: AdapterView.OnItemSelectedListener?
        ) {
            for (i in fields.indices) {
                val field = fields[i]
                // fieldIdx indexes registrationFields, so it must be within that list's range for
                // every widget.
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                val systemField = registrationFields[field.fieldIdx]
                if (systemField.value != null) {
                    // Text is rewritten only when it differs, so unchanged fields are not reset
                    // and any TextWatcher does not fire needlessly.
                    if (systemField.value!!.compareTo(field.editText.text.toString()) != 0) {
                        field.editText.setText(systemField.value)
                    }
                }
            }
            for (i in selectionFields!!.indices) {
                val field = selectionFields[i]
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                // Spinners are synced only when a listener is given, so that the listener can be
                // put back after the programmatic selection.
                listener?.let {
                    val systemField = registrationFields[field.fieldIdx]
                    // With no current selection the spinner is left unchanged.
                    if (field.spinner.selectedItem != null) {
                        val curVal = field.spinner.selectedItem.toString()
                        if (curVal.compareTo(systemField.value!!) != 0) {
                            // Detach the listener so the programmatic selection does not trigger it
                            field.spinner.onItemSelectedListener = null
                            // An empty value selects position 0. A value missing from the spinner
                            // also lands on 0, through getIndexInSpinner's fallback.
                            if (systemField.value!!.isEmpty()) {
                                field.spinner.setSelection(0)
                            } else {
                                val index = getIndexInSpinner(field.spinner, systemField.value!!)
                                field.spinner.setSelection(index)
                            }
                            field.spinner.onItemSelectedListener = it
                        }
                    }
                }
            }
            for (i in checkBoxFields!!.indices) {
                val field = checkBoxFields[i]
                if (registrationFields[field.fieldIdx].visible) {
                    field.show()
                } else {
                    field.hide()
                }
                val systemField = registrationFields[field.fieldIdx]
                if (systemField.value != null) {
                    // Only "true" or "1" means checked, and any other non-null value unchecks. A
                    // null value leaves the box as it is.
                    val newState =
                        systemField.value!!.compareTo("true") == 0 || systemField.value!!.compareTo("1") == 0
                    if (newState != field.checkBox.isChecked) {
                        field.checkBox.isChecked =
                            systemField.value!!.compareTo("true") == 0 || systemField.value!!.compareTo(
                                "1"
                            ) == 0
                    }
                }
            }
        }

        // Unlike the title lookup, items are matched ignoring case. For items "Yes" and "No", "no"
        // gives 1 and "maybe" gives 0.
        private fun getIndexInSpinner(spinner: Spinner, myString: String): Int {
            for (i in 0 until spinner.count) {
                if (spinner.getItemAtPosition(i).toString().equals(myString, ignoreCase = true)) {
                    return i
                }
            }
            return 0
        }
    }

}
