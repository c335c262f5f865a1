/*
 * Lets the user enter a whole-rouble sum in a field that keeps a " ₽" suffix at its end, confirm
 * it in a dialog and send it through TaxiApi.createBTicket. Before use, the owner must call
 * setMainActivity, setScreens and setCardId, because the cancel button calls mainActivity and the
 * send flow pushes the loader, result and error screens. In onViewCreated, a TextWatcher parses
 * the field into curSum and enables the send button only while curSum is positive. SendTicket then
 * reads curSum and cardId. screenState tracks which overlay is up and returns to Common when a
 * dialog or overlay closes.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.callbacks.ICallbackTicket;
import cards.baranka.data.callbacks.ICallbackTicketDescription;
import cards.baranka.data.dataModels.TicketDescription;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.presentation.custom_views.SumEditText;
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity;
import cards.baranka.presentation.utils.AppState;
import cards.baranka.utility.InputFilterMinMax;

public class MoneyTakeScreen extends Screen {

    private TextView textRequestSumTitle;
    /**
     * Holds digits followed by " ₽". When it is unfocused with no digits it shows "0 ₽".
     */
    SumEditText editSum;
    private View line;
    private TextView textEnterSum;


    private LinearLayout layoutButtons;
    private Button buttonSend;
    private String cardId;
    /**
     * Parsed value of editSum, refreshed on every text change. It is 0 when the field is empty or
     * holds only the suffix.
     */
    private int curSum = 0;
    private MainActivity mainActivity;
    /**
     * AppState copied from GlobalData when the view is created. It decides whether cancel returns
     * to Start or to Main.
     */
    private AppState lastJumpTaxiFragment;
    protected RelativeLayout screen;
    MoneyLoaderScreen loaderScreen;
    MoneyResultScreen resultScreen;
    MoneyErrorScreen errorScreen;
    /**
     * Stays null until a send is attempted. After that it follows the overlay flow in SendTicket.
     */
    ScreenState screenState;

    enum ScreenState{
        Common,
        LoaderOpened,
        ResultScreen,
        ErrorScreen
    }
    /**
     * Hides the keyboard, then drops focus from whichever view holds it. When that view is
     * editSum, its focus listener runs the blur path: "0 ₽" is restored and the buttons go back to
     * the bottom.
     */
    private void clearFocus() {
        hideKeyboard();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }



    /**
     * Puts the cursor two characters from the end, just before " ₽". For example, "150 ₽" has
     * length 5, so the cursor lands at 3, right after "150".
     */
    private void focusEditSum(){
        editSum.requestFocus();

        editSum.setSelection(editSum.length()-2);

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editSum, InputMethodManager.SHOW_IMPLICIT);

    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editSum, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Must be called before SendTicket runs, since every branch there pushes or calls one of these
     * screens.
     */
    public void setScreens(MoneyLoaderScreen loaderScreen, MoneyResultScreen resultScreen, MoneyErrorScreen errorScreen) {
        this.loaderScreen = loaderScreen;
        this.resultScreen = resultScreen;
        this.errorScreen = errorScreen;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.money_take, container, false);
    }
    /**
     * Does nothing while curSum is 0. It pushes the loader first and then asks for confirmation;
     * the request is only sent on the positive button. Each server callback returns early if the
     * fragment is no longer added. Otherwise it resets the field to "0 ₽" and replaces the loader
     * with the result or error screen.
     */
    private void SendTicket() {
        if (curSum > 0) {
            clearFocus();

            pushFragment(loaderScreen);
            screenState = ScreenState.LoaderOpened;
            Context context = getContext();
            // Created on the thread that handled the click, so the later post starts the activity
            // on that thread's looper.
            Handler handler = new Handler();
            MoneyTakeScreen screen = this;

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Switches the loader to its counting animation while the request is in
                        // flight.
                        screen.loaderScreen.showCountingBills();
                        TaxiApi.createBTicket(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), screen.cardId, screen.curSum, new ICallbackTicket() {
                            @Override
                            public void Success(int ticketID) {
                                // The user may have left the screen while waiting.
                                if (!screen.isAdded()) return;
                                screen.loaderScreen.hide();
                                // Re-runs the TextWatcher, which sets curSum back to 0 and
                                // disables the send button.
                                screen.editSum.setText(0 + " ₽");

                                pushFragment(screen.resultScreen);
                                // The callback runs when the result screen is closed. It resets
                                // the state and opens the request list.
                                screen.resultScreen.show("Готово!", "Заявка успешно исполнена.", () -> {
                                    screen.screenState = ScreenState.Common;
                                    handler.post(() -> {

                                        if(context != null) {
                                            Log.d("myLog", " MoneyTakeScreen SendTicket ctx = " + context.toString());
                                            Intent intent = new Intent(context, ClientTicketsActivity.class);
                                            // CLEAR_TOP finishes activities above an existing
                                            // ClientTicketsActivity in the task instead of
                                            // stacking a second copy; no transition animation is
                                            // played.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            context.startActivity(intent);
                                        }
                                        else {
                                            Log.d("myLog", " MoneyTakeScreen SendTicket ctx == null");
                                        }
                                    });

                                });
                                // Set after show(), so the close callback above later moves the
                                // state to Common.
                                screen.screenState = ScreenState.ResultScreen;

                            }

                            @Override
                            public void fail(String message) {
                                if (!screen.isAdded()) return;
                                screen.loaderScreen.hide();

                                screen.editSum.setText(0 + " ₽");
                                // Shows the server's failure message. error() below uses the
                                // overload without a message.
                                screen.errorScreen.show(message, () -> {
                                    screen.screenState = ScreenState.Common;
                                });
                                screen.pushFragment(screen.errorScreen);
                                screen.screenState = ScreenState.ErrorScreen;

                            }

                            @Override
                            public void error(Throwable t) {
                                if (!screen.isAdded()) return;
                                screen.loaderScreen.hide();
                                t.printStackTrace();
                                screen.editSum.setText(0 + " ₽");
                                screen.errorScreen.show(() -> {
                                    screen.screenState = ScreenState.Common;
                                });
                                screen.pushFragment(screen.errorScreen);
                                screen.screenState = ScreenState.ErrorScreen;
                            }
                        });
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining hides the loader that was pushed before the dialog opened.
                        screen.loaderScreen.hide();
                        screen.screenState = ScreenState.Common;

                        //No button clicked
                        break;
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setMessage("Отправить заявку на вывод средств с баланса в размере " + curSum + "₽?").setPositiveButton("Да", dialogClickListener)
                    .setNegativeButton("Нет", dialogClickListener).show();
            // Removes the dim so the loader behind the dialog shows at full brightness.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogNoButtonColor));

            // Back hides the loader, resets the state and dismisses the dialog. Returning true
            // consumes every key event delivered to the dialog.
            dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    screen.loaderScreen.hide();
                    screen.screenState = ScreenState.Common;

                    dialog.dismiss();
                }
                return true;
            });

            // Covers other ways the dialog is cancelled, such as a touch outside it, with the same
            // cleanup as the negative button.
            dialog.setOnCancelListener(dialogInterface -> {
                screen.loaderScreen.hide();
                screen.screenState = ScreenState.Common;

                dialog.dismiss();
            });
        }
    }
    
    /**
     * Besides enabling or disabling the button, fades it to 30% opacity when unavailable.
     */
    private void SetSendButtonAvailable(boolean isAvailable){
        buttonSend.setEnabled(isAvailable);
        if(isAvailable){buttonSend.setAlpha(1.0f);}
        else{buttonSend.setAlpha(0.3f);}
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lastJumpTaxiFragment = GlobalData.lastAppState;
        ImageButton buttonMenu = view.findViewById(R.id.button_menu_money_take);
        MoneyTakeScreen screen = this;
        buttonMenu.setOnClickListener(v -> {
            clearFocus();
            if(screen.getActivity() instanceof MainActivity){
                ((MainActivity)screen.getActivity()).openNavDrawer();
            }

        });
        this.screen = view.findViewById(R.id.screen_money_take);
        // Tapping the background or the header ends editing through clearFocus.
        this.screen.setOnClickListener(v -> clearFocus());

        LinearLayout header = view.findViewById(R.id.money_take_header);
        header.setOnClickListener(v -> clearFocus());

        textRequestSumTitle = view.findViewById(R.id.money_take_request_sum_title);
        editSum = view.findViewById(R.id.money_take_sum_edit);
        line = view.findViewById(R.id.money_take_edit_line);

        LinearLayout buttonCancelMoneyTake = view.findViewById(R.id.button_cancel_money_take);
        // Resets the field before leaving, then returns to the screen recorded in
        // lastJumpTaxiFragment.
        buttonCancelMoneyTake.setOnClickListener(v -> {
            editSum.setText(0 + " ₽");
            hideKeyboard();
            if (lastJumpTaxiFragment == AppState.Start)
                mainActivity.setFragment(AppState.Start);
            else
              mainActivity.setFragment(AppState.Main);
        });
        buttonSend = view.findViewById(R.id.button_send_money_take);
        buttonSend.setOnClickListener(v -> SendTicket());
        textEnterSum = view.findViewById(R.id.money_take_enter_sum_label);

        LinearLayout layoutEditSum = view.findViewById(R.id.money_take_sum_edit_layout);
        // The whole sum row acts as a tap target for the field.
        layoutEditSum.setOnClickListener(v -> focusEditSum());


        layoutButtons = view.findViewById(R.id.money_take_buttons_layout);


        // Keeps the cursor in front of the " ₽" suffix and parses the entered sum
        editSum.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // If the cursor is inside or after the suffix, it is moved in front of it, so
                // typed digits land before " ₽".
                if(editSum.getSelectionEnd()>= editSum.length()-2) {
                    editSum.setSelection(editSum.length()-2);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strSum = editSum.getText().toString();
                if (strSum.length() > 0) {

                    // Strips a leading zero once a digit follows it. For example, typing 5 into "0
                    // ₽" gives "05 ₽" (length 4), which becomes "5 ₽". setText re-enters this
                    // watcher, which parses 5, so the return skips parsing the stale string. The
                    // length guard keeps "0 ₽" (length 3) untouched.
                    if(strSum.length() > 3 && strSum.charAt(0) == '0'){
                        editSum.setText(strSum.substring(1));
                        editSum.setSelection(editSum.length()-2);
                        return;
                    }

                    // Only the suffix is left, with no digits to parse.
                    if(strSum.equals(" ₽")) {
                        curSum = 0;
                    } else {
                        // Drops the suffix and parses the rest, for example "150 ₽" becomes 150.
                        curSum = Integer.parseInt(strSum.replace(" ₽", ""));
                    }
                } else {
                    curSum = 0;
                }
                SetSendButtonAvailable(curSum > 0);
                // Puts the cursor before the suffix, or at 0 when the text is two characters or
                // shorter.
                editSum.setSelection(strSum.length() > 2 ? (s.length() - " ₽".length()) : 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the guard from beforeTextChanged after the edit is applied, in case the
                // change moved the cursor past the digits.
                if(editSum.getSelectionEnd()>= editSum.length()-2) {
                    editSum.setSelection(editSum.length()>2?editSum.length() - " ₽".length():0);
                }
            }
        });

        // On gaining focus, the field shows the hint label, dims the title, brightens the
        // underline, anchors the buttons under the header and opens the keyboard. On losing focus,
        // it reverses these changes and closes the keyboard.
        editSum.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                editSum.setSelection(editSum.getText().length() - " ₽".length());
                textEnterSum.setVisibility(View.VISIBLE);
                textRequestSumTitle.setAlpha(0.4f);
                line.setAlpha(1.0f);

                if(textEnterSum.getText().toString().equals(0 + " ₽")) {
                    // Reduces the field to the bare suffix so typing starts with no digits.
                    editSum.setText(" ₽");
                }
                else {
                    // Setting the same text re-runs the TextWatcher, which places the cursor
                    // before the suffix again.
                    editSum.setText(editSum.getText().toString());
                }

                // While editing, the buttons are positioned below the header instead of at the
                // bottom of the parent.
                RelativeLayout.LayoutParams layoutDestination = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
                layoutDestination.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutDestination.addRule(RelativeLayout.BELOW, R.id.money_take_header);
                layoutButtons.setLayoutParams(layoutDestination);
                showKeyboard();
            } else {
                textEnterSum.setVisibility(View.GONE);
                textRequestSumTitle.setAlpha(1.0f);
                line.setAlpha(0.4f);

                // A length of 2 or less means no digits were entered, so the field shows "0 ₽"
                // again.
                if(editSum.getText().length()<= " ₽".length()) {
                    editSum.setText(0 + " ₽");
                }
                else {
                    editSum.setText(editSum.getText().toString());
                }

                RelativeLayout.LayoutParams layoutDestination = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
                layoutDestination.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutButtons.setLayoutParams(layoutDestination);
                hideKeyboard();
            }

        });

        // Done hides the keyboard and clears focus, which triggers the blur path above. Returning
        // false lets default editor handling continue.
        editSum.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
            }
            return false;
        });
        // Input goes through InputFilterMinMax with bounds "0" and "10000000".
        editSum.setFilters(new InputFilter[] { new InputFilterMinMax("0", "10000000")});
        editSum.setFocusableInTouchMode(true);

        // Fetches the explanatory text shown in transaction_info_text. A failure leaves that view
        // unchanged, and an error only prints the stack trace.
        TaxiApi.getTicketDescription(new ICallbackTicketDescription() {
            @Override
            public void Success(TicketDescription.Response response) {
                ((TextView)view.findViewById(R.id.transaction_info_text)).setText(response.getText());
            }

            @Override
            public void fail(String s) {
            }

            @Override
            public void error(Throwable t) {
                t.printStackTrace();
            }
        });


    }

    /**
     * A null id is stored as an empty string, which is what createBTicket then receives.
     */
    public void setCardId(String cardId) {
        if(cardId == null){
            this.cardId = "";
        }
        else {
            this.cardId = cardId;
        }
    }

    @Override
    public void show() {
    }

    /**
     * Closes the keyboard before going back, so it does not stay open over the next screen.
     */
    @Override
    public void hide() {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        // Reports whether the root layout found in onViewCreated is visible, so it needs the view
        // to have been created.
        return screen.getVisibility() == View.VISIBLE;
    }

}
