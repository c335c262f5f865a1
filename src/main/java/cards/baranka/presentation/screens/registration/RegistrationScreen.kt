package cards.baranka.presentation.screens.registration

import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Context
import android.os.Handler
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.presentation.custom_views.CodeEditText
import cards.baranka.presentation.screens.CreateRequisiteScreen
import cards.baranka.presentation.screens.RegistrationSuccessScreen
import cards.baranka.presentation.screens.Screen
import net.cachapa.expandablelayout.ExpandableLayout
import java.io.File
import java.util.Calendar

class RegistrationScreen : Screen() {

	private val registrationViewModel by viewModel<RegistrationViewModel>()
	private val buttonApply: Button by byView()
	private val buttonTryAgain: Button by byView()
	internal val activityContext: Context
	internal lateinit var ma: FragmentActivity
	private val buttonBeginWork: Button by byView()
	private val loadingExpandable: ExpandableLayout by byView()
	private val registrationSuccessScreen: RegistrationSuccessScreen by byView()
	private lateinit var buttonCodeResend: Button
	private lateinit var buttonPinCodeSave: Button
	private lateinit var screen: RelativeLayout

	/**
	 * Starts false, so no code send is treated as running when the screen is created.
	 */
	private var codeSendInProgress = false
	private lateinit var sendCodeProgress: ProgressBar
	private var sendCodeButton15SecondsPassed = false
	private var failedCodeSendAttempts = 0

	lateinit var textPhone: EditText

	private lateinit var createPinCodeHint: TextView
	private lateinit var createPinCodeScreen: RelativeLayout
	private val createPinCodeTouchListener: View.OnTouchListener
	private val loadingAlphaAnim: ValueAnimator.AnimatorUpdateListener
	private val editTextsPinCodeCreate: Array<CodeEditText>
	private val createPinCodeScreenAlphaAnim: ValueAnimator.AnimatorUpdateListener

	internal lateinit var inputCodeHint: TextView
	internal lateinit var inputCodeScreen: RelativeLayout
	internal val editTextsCode: Array<CodeEditText>
	private val editTextCodeTouchListener: View.OnTouchListener
	private val textCodeActionListener: TextView.OnEditorActionListener
	private val createPinCodeActionListener: TextView.OnEditorActionListener
	private val sendCodeProgressPaddingAnim: ValueAnimator.AnimatorUpdateListener
	private val sendCodeButtonAlphaAnim: ValueAnimator.AnimatorUpdateListener
	private val sendCodeProgressAlphaAnim: ValueAnimator.AnimatorUpdateListener
	internal val inputCodeScreenAlphaAnim: ValueAnimator.AnimatorUpdateListener
	private val sendCodeButtonDelay: Runnable
	/**
	 * Handler() with no arguments binds to the Looper of the thread that builds this screen, so
	 * the screen must be created on a thread that has one, normally the main thread; otherwise
	 * construction throws.
	 */
	internal val handler = Handler()
	private val editFieldsWatcher: TextWatcher
	private lateinit var myCalendar: Calendar
	private lateinit var date: DatePickerDialog.OnDateSetListener
	internal lateinit var lastDatePickerText: EditText
	/**
	 * These lateinit lists throw UninitializedPropertyAccessException if read before they are
	 * assigned.
	 */
	protected lateinit var fields: List<CreateRequisiteScreen.Field>
	lateinit var registrationFields: List<ApiResponseGetRegistrationFields.Field>
	protected lateinit var fileFields: List<FileField>
	internal lateinit var selectionFields: List<SelectionField>
	internal lateinit var checkBoxFields: List<CheckboxField>

	private val itemSelectedListener: AdapterView.OnItemSelectedListener
	private var isCheckTaxiCheckbox = false
	private var driverAutoRegistration = false
	private var isCurrentScreenVisible = false
	internal val textErrorValidation: TextView
	private val tableLayout: TableLayout
	private lateinit var clientParks: List<ClientPark>
	/**
	 * Stays null until a photo file has been assigned, so readers must handle null.
	 */
	private var mPhotoFile: File? = null

	companion object {
		/**
		 * Day and month are zero-padded to two digits and the year takes four, separated by dots.
		 */
		private const val DATE_PICKER_FORMAT = "dd.MM.yyyy"
		/**
		 * The two request codes must stay distinct from each other so that a returned activity
		 * result can be told apart as a file pick or a camera capture.
		 */
		const val REQUEST_FILE_CODE = 103
		const val REQUEST_CAMERA_CODE = 104
	}
}
