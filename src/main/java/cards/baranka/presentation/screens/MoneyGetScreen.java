/*
 * Lets the user enter a ruble amount and send a request to top up the card passed to setCardId,
 * paid from one of the user's other cards marked for deposit. The sum field holds digits followed
 * by the two-character suffix " ₽". A text watcher keeps the cursor before that suffix, parses the
 * digits into curSum and enables the send button only while curSum is above zero. Sending pushes
 * the loader screen, asks for confirmation, then calls TaxiApi.createFillCardTicket and shows the
 * result or error screen from its callback. screenState records which overlay is on top for
 * backPressed, and setScreens and setMainActivity must run before sending or cancelling.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.callbacks.ICallbackCreateFillTicket;
import cards.baranka.data.dataModels.ApiResponseClientCards;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.presentation.screens.main.MainScreen;
import cards.baranka.presentation.utils.AppState;
import cards.baranka.utility.InputFilterMinMax;

import java.util.ArrayList;
import java.util.List;

public class MoneyGetScreen extends Screen
{
	/**
	 * Which overlay is on top; backPressed branches on it, and the dialog handlers, the result
	 * callback and the commentary callback set it back to Common.
	 */
	ScreenState         screenState = ScreenState.Common;
	EditText			editSum;
	private TextView	textRequestSumTitle;
	protected RelativeLayout		screen;
	private TextView			textEnterSum;
	private TextView            sourceName;
	private TextView            commentaryText;
	private LinearLayout		layoutButtons;
	private View				line;
	private Button				buttonSend;
	/**
	 * Amount parsed from editSum by the text watcher; it gates both the send button and
	 * SendTicket.
	 */
	private int 		curSum = 0;
	/**
	 * Id of the card being topped up; setCardId sets it, or sets "" when given null.
	 */
	private String		cardId = "";
	MainActivity 		mainActivity;
	/**
	 * Read from GlobalData at view creation; the cancel button goes back to Start only when this
	 * was Start, otherwise to Main.
	 */
	private AppState	lastJumpTaxiFragment;
	private CommentaryScreen        screenCommentary;
	MoneyLoaderScreen loaderScreen;
	MoneyResultScreen resultScreen;
	MoneyErrorScreen errorScreen;
	/**
	 * depositCards, depositCardNames and curDepositCard go together: the names array is built
	 * index for index from the list, and curDepositCard indexes both, or is -1 when the list is
	 * empty.
	 */
	private List<ApiResponseClientCards.CardInfo> depositCards;
	private String[] depositCardNames;
	private int curDepositCard;

	public void setMainActivity(MainActivity activity){ mainActivity = activity; }

	@Override
	public boolean isCurrentScreenVisible() { return screen.getVisibility() == View.VISIBLE; }

	private void clearFocus(){
		hideKeyboard();
		FragmentActivity activity = getActivity();
		if (null != activity) {
			View focus = activity.getCurrentFocus();
			if (focus != null)
				focus.clearFocus();
		}
	}

	private void focusEditSum(){
		editSum.requestFocus();
		// Puts the cursor before the " ₽" suffix: for "150 ₽" (length 5) the selection goes to 3,
		// right after the digits.
		editSum.setSelection(editSum.length() - 2);
		showKeyboard();
	}

	private void showKeyboard(){
		FragmentActivity activity = getActivity();
		if (activity != null) {
			InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(editSum, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Does nothing unless curSum is positive. The loader is pushed before the confirmation dialog,
	 * so every way out of the dialog other than the positive button hides it again and returns the
	 * state to Common.
	 */
	private void SendTicket(){
		if (curSum > 0){
			clearFocus();
			pushFragment(loaderScreen);
			screenState = ScreenState.LoaderOpened;
			// Created here on the UI thread and captured by the result callback, which posts the
			// navigation through it.
			Handler handler = new Handler();
			DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						loaderScreen.showCountingBills();
						String id = "";
						// If no deposit card was found (curDepositCard is -1) or setCardId never
						// filled the list, this lookup throws; the exception is caught and the
						// request goes out with an empty source id.
						try
						{
							id = depositCards.get(curDepositCard).id;
						}
						catch(Exception e )
						{
							e.printStackTrace();
						}
						// Sends the phone, device id, target card, amount and source card id.
						TaxiApi.createFillCardTicket(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), cardId, curSum, id,
								new ICallbackCreateFillTicket()
								{
									@Override
									public void Success() {
										// The user may have left the screen while waiting.
										if (!isAdded()) return;
										loaderScreen.hide();
										// Setting "0 ₽" runs the watcher, which parses 0 into
										// curSum and disables the send button.
										editSum.setText("0 ₽");
										screenState = ScreenState.ResultScreen;
										GlobalData.changeAppState = AppState.Main;
										pushFragment(resultScreen);
										resultScreen.show(
												"Готово!",
												"Заявка успешно исполнена.",
												new MoneyResultScreen.ICallback() {
													@Override
													public void Callback() {
														// Runs when the result screen is hidden; navigation
														// is posted so it happens after the current hide
														// call returns, then the main screen's balance is
														// reloaded.
														screenState = ScreenState.Common;
														handler.post(() -> {
															mainActivity.setFragment(AppState.Main);
															MainScreen mainScreen = mainActivity.getMainScreen();
															if (mainScreen != null) mainScreen.refreshBalance();
														});
													}
												});
									}

									@Override
									public void fail(String msg) {
										// Same isAdded guard as Success; fail passes the server
										// message to the error screen, while error shows it
										// without one and prints the throwable.
										if (!isAdded()) return;
										loaderScreen.hide();
										editSum.setText("0 ₽");
										pushFragment(errorScreen);
										errorScreen.show(
												msg,
												() -> screenState = ScreenState.Common
										);
										screenState = ScreenState.ErrorScreen;
									}
									@Override
									public void error(Throwable t) {
										if (!isAdded()) return;
										loaderScreen.hide();
										editSum.setText("0 ₽");
										t.printStackTrace();
										pushFragment(errorScreen);
										errorScreen.show(
												() -> screenState = ScreenState.Common
										);
										screenState = ScreenState.ErrorScreen;
									}
								}
						);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						loaderScreen.hide();
						screenState = ScreenState.Common;
						break;
				}
			};

			// Both buttons share one listener, which branches on the button id.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage("Пополнить карту на сумму " +curSum +"₽?")
					.setPositiveButton("Да", listener)
					.setNegativeButton("Нет", listener)
					.show();
			// Clearing the dim flag leaves the loader behind the dialog undimmed.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dialogNoButtonColor));
			// Returns true for every key, so all key events stop here; only back resets the state
			// and dismisses.
			dialog.setOnKeyListener(
				(dialogInterface, keyCode, keyEvent) -> {
					switch (keyCode){
						case KeyEvent.KEYCODE_BACK:
							loaderScreen.hide();
							screenState = ScreenState.Common;
							dialog.dismiss();
							break;
					}
					return true;
				}
			);
			// Covers other cancellations, such as a touch outside, with the same reset.
			dialog.setOnCancelListener(
					dialogInterface -> {
						loaderScreen.hide();
						screenState = ScreenState.Common;
						dialog.dismiss();
					}
			);
		}
	}

	/**
	 * Ignored until onViewCreated has bound commentaryText.
	 */
	private void setCommentary(String other){
		if (commentaryText != null)
			commentaryText.setText(other);
	}

	/**
	 * Must be called before SendTicket or backPressed reach these screens, since those paths use
	 * them without null checks.
	 */
	public void setScreens(MoneyLoaderScreen loaderScreen, MoneyResultScreen resultScreen, MoneyErrorScreen errorScreen){
		this.loaderScreen = loaderScreen;
		this.resultScreen = resultScreen;
		this.errorScreen = errorScreen;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.money_get, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lastJumpTaxiFragment = GlobalData.lastAppState;

		// Its callback writes the entered text back into commentaryText, drops focus and returns
		// the state to Common.
		screenCommentary = new CommentaryScreen();
		screenCommentary.setCommentaryCallback(s -> {
			setCommentary(s);
			clearFocus();
			screenState = ScreenState.Common;
		});
		screenCommentary.hide();

		final MoneyGetScreen screen = this;

		RelativeLayout selectSourceCard = view.findViewById(R.id.choose_source_card);
		sourceName = view.findViewById(R.id.source_name);
		selectSourceCard.setOnClickListener((View v) -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
				builder.setTitle("Выберите карту")
						.setItems(depositCardNames, (dialog, which) -> {
							sourceName.setText(depositCards.get(which).name);
							curDepositCard = which;
						});
				builder.create().show();
			});

		commentaryText = view.findViewById(R.id.money_get_commentary_text);
		LinearLayout commentary = view.findViewById(R.id.money_get_commentary_layout);
		commentary.setOnClickListener((View v) -> {
			clearFocus();
			// Its field exists once the pushed screen has started.
			pushFragment(screenCommentary, () -> screenCommentary.show(commentaryText.getText().toString()));
			screenState = ScreenState.Commentary;
		});

		ImageButton button_menu = view.findViewById(R.id.button_menu_money_get);
		button_menu.setOnClickListener((View v) -> {
			clearFocus();
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).openNavDrawer();
		});

		this.screen = view.findViewById(R.id.screen_money_get);
		// Tapping the background or header drops focus, which through the focus listener hides the
		// keyboard and restores the layout.
		View.OnClickListener clearFocusListener = v -> clearFocus();
		this.screen.setOnClickListener(clearFocusListener);
		view.findViewById(R.id.money_get_header).setOnClickListener(clearFocusListener);

		textRequestSumTitle = view.findViewById(R.id.money_get_request_sum_title);

		editSum = view.findViewById(R.id.money_get_sum_edit);
		line = view.findViewById(R.id.money_get_edit_line);
// кнопка Отмена
		LinearLayout cancel = view.findViewById(R.id.button_cancel_money_get);
		// Clears the amount and leaves through posted navigation to Start or Main.
		cancel.setOnClickListener( v -> {
						editSum.setText("0 ₽");
						hideKeyboard();
						screenState = ScreenState.Common;
						Handler handler = new Handler();
						handler.post(
							() -> {
								if (screen.lastJumpTaxiFragment == AppState.Start)
									screen.mainActivity.setFragment(AppState.Start);
								else
									screen.mainActivity.setFragment(AppState.Main);
							}
						);

				}
		);

//кнокпа Отправить запрос на перевод средств
		buttonSend = view.findViewById(R.id.button_send_money_get);
		buttonSend.setOnClickListener((View v) -> SendTicket());

		textEnterSum = view.findViewById(R.id.money_get_enter_sum_label);

		LinearLayout layoutEditSum = view.findViewById(R.id.money_get_sum_edit_layout);
		layoutEditSum.setOnClickListener((v) -> focusEditSum());

		layoutButtons = view.findViewById(R.id.money_get_buttons_layout);

		// Keeps the field in the form "<digits> ₽" and curSum in step with it.
		editSum.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// A cursor inside or after the suffix is moved back before it, so edits land
					// on the digits.
					if (editSum.getSelectionEnd() >= editSum.length() - 2)
						editSum.setSelection(editSum.length() - 2);
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String str = editSum.getText().toString();
					if (str.length() > 0) {
						// Strips a leading zero: typing 5 into "0 ₽" gives "05 ₽" (length 4,
						// starts with '0'), replaced by "5 ₽". That setText re-enters the watcher,
						// which parses 5, so this pass returns early. "0 ₽" itself has length 3
						// and stays.
						if (str.length() > 3 && str.charAt(0) == '0'){
							editSum.setText(str.substring(1));
							editSum.setSelection(editSum.length() - 2);
							return;
						}
						// Only the suffix left, after all digits were deleted, counts as zero.
						if (str.equals(" ₽"))
							curSum = 0;
						else
							curSum = Integer.parseInt(str.replace(" ₽", ""));
					}
					else
						curSum = 0;
					SetSendButtonAvailable(curSum > 0);
					editSum.setSelection(s.length() - 2);
				}

				@Override
				public void afterTextChanged(Editable editable) {
					if (editSum.getSelectionEnd() >= editSum.length() - 2)
						editSum.setSelection(editSum.length() - 2);
				}
			}
		);

		editSum.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				editSum.setSelection(editSum.getText().length() - 2);
				textEnterSum.setVisibility(View.VISIBLE);
				textRequestSumTitle.setAlpha(0.4f);
				line.setAlpha(1f);
				// While editing, the buttons are laid out below the source-card selector instead
				// of at the bottom of the parent.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
				lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.BELOW, R.id.choose_source_card);
				layoutButtons.setLayoutParams(lp);
				showKeyboard();
			} else {
				textEnterSum.setVisibility(View.GONE);
				textRequestSumTitle.setAlpha(1.0f);
				line.getLayoutParams();
				line.setAlpha(0.4f);
				// On losing focus, text of two characters or fewer becomes "0 ₽"; otherwise the
				// same text is set again, which runs the watcher once more.
				if (editSum.getText().length() <= 2)
					editSum.setText("0 ₽");
				else
					editSum.setText(editSum.getText().toString());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutButtons.setLayoutParams(lp);
				hideKeyboard();
			}
		});
		// The done action hides the keyboard and clears focus; returning false leaves the default
		// handling in place.
		editSum.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				FragmentActivity activity = getActivity();
				if (null != activity) {
					View focus = activity.getCurrentFocus();
					if (focus != null)
						focus.clearFocus();
				}
			}
			return false;
		});
		InputFilter[] filters = new InputFilter[1];
		// Bounds are passed to InputFilterMinMax as strings; it is the only filter on the field.
		filters[0] = new InputFilterMinMax("0", "10000000");
		editSum.setFilters(filters);
		editSum.setFocusableInTouchMode(true);
	}

	/**
	 * Stores the target card id and builds the source list from the user's client cards.
	 */
	public void setCardId(String card){
		if (card != null)
		{
			cardId = card;
			List<ApiResponseClientCards.CardInfo> cards = UserInfo.INSTANCE.getClientCards();
			List<ApiResponseClientCards.CardInfo> depositCards = new ArrayList<>();
			// cardId is already updated here; with no client cards the method returns, leaving the
			// previous deposit list and index as they were.
			if (cards == null) return;
			for(int i = 0, size = cards.size(); i < size; i++)
			{
				ApiResponseClientCards.CardInfo cardInfo = cards.get(i);
				if (cardInfo.useForDeposit != null && cardInfo.id != null)
				{
					// Keeps cards with useForDeposit equal to 1 and a non-null id, leaving out the
					// target card itself.
					if (cardInfo.useForDeposit == 1 && cardInfo.id.compareTo(card) != 0)
						depositCards.add(cardInfo);
				}
			}
			this.depositCards = depositCards;
			depositCardNames = new String[this.depositCards.size()];
			for(int i = 0; i < this.depositCards.size(); i++)
				depositCardNames[i] = this.depositCards.get(i).name;
			if (this.depositCards.size() > 0)
			{
				final MoneyGetScreen screen = this;
				Handler handler = new Handler();
				// The first card is preselected; its name reaches the label through a handler 100
				// ms later instead of directly.
				handler.postDelayed(
						() -> sourceName.setText(screen.depositCards.get(0).name),
						100
				);
				curDepositCard = 0;
			}
			else
				curDepositCard = -1;
		}
		else
			cardId = "";
	}

	@Override
	public void show() {

	}

	/**
	 * Hides the root view and each sub-screen that has been set, checking each for null.
	 */
	@Override
	public void hide() {
		screen.setVisibility(View.GONE);
		if (screenCommentary != null)
			screenCommentary.hide();
		if (errorScreen != null) errorScreen.hide();
		if (resultScreen != null) resultScreen.hide();
		if (loaderScreen != null) loaderScreen.hide();
		hideKeyboard();
	}

	/**
	 * Common hides this screen and returns true. Error, result and commentary hide only that
	 * overlay and return false. LoaderOpened matches no case, so nothing happens and false is
	 * returned.
	 */
	public boolean backPressed() {
		switch (screenState) {
			case Common:
				hide();
				return true;
			case ErrorScreen:
				errorScreen.hide();
				break;
			case ResultScreen:
				resultScreen.hide();
				break;
			case Commentary:
				screenCommentary.hide();
				break;
		}
		return false;
	}

	/**
	 * A disabled button is drawn at 30% opacity.
	 */
	private void SetSendButtonAvailable(boolean available){
		buttonSend.setEnabled(available);
		if (available)
			buttonSend.setAlpha(1f);
		else
			buttonSend.setAlpha(0.3f);
	}

	enum ScreenState {
		Common,
		Commentary,
		LoaderOpened,
		ResultScreen,
		ErrorScreen
	}
}
