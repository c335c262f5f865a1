/*
 * Runs the whole sign-in flow inside one activity by fading stacked screens in and out. The
 * screens are phone entry with a country picker, a four-digit SMS code, PIN creation, PIN entry,
 * park selection and a contract or agreement screen, followed by a hand-off to the tutorial, news
 * or main activity. User input passes through text watchers that reformat the number or move
 * between slots, and these then call TaxiApi, whose callbacks decide which screen comes next. The
 * UserInfo singleton carries the phone, PIN, device id and customer id between steps and across
 * launches. A stored phone plus PIN sends the user straight to PIN entry. The layout is only
 * inflated 100 ms after onCreate, so every view field stays null until initializeActivity has run.
 */
package cards.baranka.presentation.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cards.CustomContactsController;
import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.bus.ActivityResultEvent;
import cards.baranka.data.callbacks.ICallbackBase;
import cards.baranka.data.callbacks.ICallbackClientInfo;
import cards.baranka.data.callbacks.ICallbackContractData;
import cards.baranka.data.callbacks.ICallbackCountries;
import cards.baranka.data.callbacks.ICallbackParks;
import cards.baranka.data.callbacks.ICallbackUserRegister;
import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.dataModels.ApiResponseContractData;
import cards.baranka.data.dataModels.ClientPark;
import cards.baranka.data.dataModels.Country;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.framework.analytics.AnalyticsKt;
import cards.baranka.framework.arch.BaseViewModelKt;
import cards.baranka.presentation.adapters.ChooseCountryAdapter;
import cards.baranka.presentation.adapters.ChooseParkAdapter;
import cards.baranka.presentation.custom_views.CodeEditText;
import cards.baranka.presentation.screens.ContractScreenNew;
import cards.baranka.presentation.utils.AnimUtil;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class AuthorizeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tracks which step onBackPressed should undo. It is set to Code once registration succeeds,
     * even when the next screen is PIN creation, so pressing back from there also returns to phone
     * entry.
     */
    public AuthState authState = AuthState.Phone;
    private Button bChooseCountry;
    private RelativeLayout chooseCountryLayout;
    private ImageView countryImage;
    private TextView countryCode;
    private ListView countryListView;
    private ExpandableLayout countryExpandable;
    private ExpandableLayout loadingExpandable;
    private ExpandableLayout agreementExpandable;
    private RelativeLayout agreementScreen;
    private HtmlTextView agreementText;
    /**
     * Set to this activity in onCreate and used for colours, system services and intents.
     */
    Context context;
    private TextView hintPhone;
    private ImageButton buttonCodeBack;
    private Button buttonCodeResend;
    /**
     * Default country used until the country list loads. The formatting, button and sending code
     * read only its maximum length and phone prefix.
     */
    private Country curCountry = new Country(0, "Россия", "7", 10, 5);
    private List<Country> countryList;
    private TextView inputCodeHint;
    /**
     * Four single-digit slots for the SMS code. They are read in order 0 to 3 when the code is
     * sent.
     */
    public CodeEditText editTextsCode[] = new CodeEditText[4];
    private ExpandableLayout parksExpandable;
    /**
     * Each listener of this kind copies the animator's current value onto one view. The cast to
     * float means it must be driven by ValueAnimator.ofFloat, as every call in this class does.
     */
    private ValueAnimator.AnimatorUpdateListener parksAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            parksExpandable.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private ListView parksListView;
    private RelativeLayout chooseParkLayout;
    private EditText textPhone;
    private TextView inputPhoneHintHelp;
    private Button agreementButtonAccept;
    private ImageButton agreementButtonBack;
    public CodeEditText editTextsPinCodeCreate[] = new CodeEditText[4];
    private CodeEditText editTextsPinCodeEnter[] = new CodeEditText[4];
    private TextView createPinCodeHint;
    private TextView createPinCodeText;
    private ImageButton buttonCreatePinCodeBack;
    private Button buttonPinCodeSave;

    /**
     * Created with the activity on the main thread, so everything posted to it runs on the UI
     * thread. The resend timer and the delayed PIN screen share it, which lets onDestroy cancel
     * both at once.
     */
    final Handler handler = new Handler();
    private TextView enterPinCodeHint;
    private TextView enterPinCodeText;
    private ImageButton buttonEnterPinCodeBack;
    private Button buttonPinCodeForgot;
    private RelativeLayout enterPinCodeScreen;
    private RelativeLayout createPinCodeScreen;
    private ValueAnimator.AnimatorUpdateListener agreementAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            agreementScreen.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private Button buttonSend;
    private LinearLayout inputCodeLayout;
    private ProgressBar sendCodeProgress;

    /**
     * Must be driven by ValueAnimator.ofInt because the value is cast to Integer. It changes only
     * the top padding and keeps the other three sides.
     */
    private ValueAnimator.AnimatorUpdateListener sendCodeProgressPaddingAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            sendCodeProgress.setPadding(sendCodeProgress.getPaddingLeft(), (Integer) animation.getAnimatedValue(),
                    sendCodeProgress.getPaddingRight(), sendCodeProgress.getPaddingBottom());
        }
    };

    private ValueAnimator.AnimatorUpdateListener sendCodeButtonAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            buttonCodeResend.setAlpha((float)animation.getAnimatedValue());
        }
    };

    private ValueAnimator.AnimatorUpdateListener sendCodeProgressAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            sendCodeProgress.setAlpha((float)animation.getAnimatedValue());
        }
    };

    private RelativeLayout inputCodeScreen;
    private ValueAnimator.AnimatorUpdateListener inputCodeScreenAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            inputCodeScreen.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private ValueAnimator.AnimatorUpdateListener enterPinCodeScreenAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            enterPinCodeScreen.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private ValueAnimator.AnimatorUpdateListener createPinCodeScreenAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            createPinCodeScreen.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private ValueAnimator.AnimatorUpdateListener inputPhoneScreenAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            inputPhoneScreen.setAlpha((float)animation.getAnimatedValue());
        }
    };
    private RelativeLayout inputPhoneScreen;
    private RelativeLayout inputPhoneLayout;
    private ValueAnimator.AnimatorUpdateListener countryAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            countryExpandable.setAlpha((float)animation.getAnimatedValue());
        }
    };

    private ValueAnimator.AnimatorUpdateListener loadingAlphaAnim = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            loadingExpandable.setAlpha((float)animation.getAnimatedValue());
        }
    };

    TextView outOfBarankaTitle;

    private FrameLayout outOfBarankaScreen;
    private ContractScreenNew screenContract;

    /**
     * When true, onBackPressed returns at once and the back press is swallowed. This class only
     * reads the flag.
     */
    public boolean disableBackPressed;

    // Formats the entered digits as "XXX   XXX XX XX" and keeps the bracketed hint in sync
    private TextWatcher phoneWatcher = new TextWatcher() {
        // Digits-only copy of the text and its full length, taken before each edit. onTextChanged
        // compares against them to tell a removed separator from a removed digit, and to choose
        // which cursor table to use.
        private String oldPhone;
        private int oldLen;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldLen = s.length();
            oldPhone = s.toString().replaceAll("[^0-9]", "");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int phoneLen;

            // Cursor positions in the formatted text, indexed by the number of digits before the
            // cursor. deleteSelection is used when the new text is shorter than the old one,
            // insertSelection otherwise. For example, typing a first digit 9 gives after 1 and
            // format " 9", and insertSelection[1] is 2, the end of that text.
            int deleteSelection[] = new int[] { 0, 0, 1, 3, 6, 6, 9, 9, 11, 13, 14, 15, 15  };
            int insertSelection[] = new int[] { 1, 2, 3, 6,   8,  9,  11, 12, 14,  15,  15,  16};

            int originalLen = s.toString().length();
            String phone = s.toString();
            phone = phone.replaceAll("[^0-9]", "");
            String hint;
            String format;

            //Length of input
            phoneLen = phone.length();
            //Number of digits up to the cursor
            start = Math.min(start, s.length() - 1);
            // The clamped start keeps the loop inside the text. On an empty field start becomes
            // -1, so the loop never runs and after stays 0.
            int after = 0;
            for(int i = 0; i <= start; i++) {
                if(Character.isDigit(s.charAt(i)))
                    after++;
            }

            // A shorter text with the same digits means only a separator was deleted. Lowering
            // phoneLen makes the rebuilt text drop its final digit, so backspace over a space
            // still removes a digit. When a digit itself was deleted, after is raised by one
            // before it indexes deleteSelection.
            if(originalLen < oldLen && phone.length() == oldPhone.length())
                phoneLen--;
            else if(originalLen < oldLen && phone.length() < oldPhone.length())
                after++;

            // Digits beyond the country's maximum are cut from the formatted text. With a maximum
            // of 10, an eleventh typed digit simply disappears.
            if(phoneLen > curCountry.getMaxLength())
                phoneLen = curCountry.getMaxLength();

            // Groups the digits as 3, 3, 2, 2 after a leading space, with three spaces after the
            // first group. For 9123456789 the text becomes " 912   345 67 89" and the hint
            // "(912)". At most ten digits are ever shown.
            if(phoneLen == 0) {
                format = "";
                hint = "(123) 123 45 67";
            } else if(phoneLen < 3) {
                format = " " + phone.substring(0, phoneLen);
                hint = "(";
            } else if(phoneLen == 3) {
                format = " " + phone + "  ";
                hint = "(" + phone + ")";
            } else if(phoneLen < 6) {
                format = " " + phone.substring(0, 3) + "   " + phone.substring(3, phoneLen);
                hint = "(" + phone.substring(0, 3) + ")";
            } else if(phoneLen < 9) {
                format = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + " " + phone.substring(6, phoneLen);
                hint = "(" + phone.substring(0, 3) + ")";
            } else if(phoneLen < 11) {
                format = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + " " + phone.substring(6, 8) + " " + phone.substring(8, phoneLen);
                hint = "(" + phone.substring(0, 3) + ")";
            } else {
                format = " " + phone.substring(0, 3) + "   " + phone.substring(3, 6) + " " + phone.substring(6, 8) + " " + phone.substring(8, 10);
                hint = "(" + phone.substring(0, 3) + ")";
            }

            // In the hint, the characters from index 1 up to index 4 (the digits inside the
            // brackets) are painted transparent, so only the brackets are visible. If building the
            // span throws, the hint keeps its previous text.
            if(!hint.equals(hintPhone.getText().toString())) {
                if (format.length() == 0) {
                    hintPhone.setText(hint);
                } else {
                    try {
                        Spannable WordtoSpan = new SpannableString(hint);
                        WordtoSpan.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 1, hint.length() > 3 ? 4 : hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hintPhone.setText(WordtoSpan, TextView.BufferType.SPANNABLE);
                    }
                    catch(Exception ignored){}
                }
            }

            // The listener is removed while the formatted text is set, so this watcher does not
            // run again on its own output, and it is re-added afterwards. The cursor goes to 0
            // when no digits remain.
            if(!format.equals(textPhone.getText().toString())) {
                textPhone.removeTextChangedListener(this);
                textPhone.setText(format);
                if(phone.length() != 0)
                    if(format.length() < oldLen)
                        textPhone.setSelection(deleteSelection[after]);
                    else
                        textPhone.setSelection(insertSelection[after]);
                else
                    textPhone.setSelection(0);
                textPhone.addTextChangedListener(this);
            }

            // Runs on every edit so the send button follows the digit count immediately.
            updateSendButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Restores the default help text and colour on every edit. This clears any error that
            // a failed registration wrote into the same view.
            inputPhoneHintHelp.setText("Мы отправим смс с кодом подтверждения");
            inputPhoneHintHelp.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));
        }
    };

    /**
     * Tapping the phone row focuses the field, opens the keyboard and puts the cursor at the end
     * of the formatted text.
     */
    View.OnClickListener focusEditPhone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textPhone.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textPhone, InputMethodManager.SHOW_IMPLICIT);
            textPhone.setSelection(textPhone.length());
        }
    };
    /**
     * Set by the 60-second timer. Together with failedCodeSendAttempts, it decides whether
     * hideSendCodeProgress re-enables the resend button.
     */
    private boolean sendCodeButtonDelayPassed = false;
    /**
     * Fires 60 seconds after refreshResendCodeButton. If the resend button is visible, it is
     * enabled now. If it is faded out because a code check is running, the attempt count is forced
     * to 3. hideSendCodeProgress tests failedCodeSendAttempts > 2, so it then enables the button
     * when the check ends.
     */
    private Runnable sendCodeButtonDelay = new Runnable() {
        @Override
        public void run() {
            sendCodeButtonDelayPassed = true;
            if (buttonCodeResend != null && buttonCodeResend.getAlpha() != 0)
                setSendCodeButtonEnabled(true);
            else
                failedCodeSendAttempts = 3;
        }
    };
    private Runnable showPinRunnable = new Runnable() {
        @Override
        public void run() {
            showInputPINCodeScreen();
        }
    };
    /**
     * Counts failed code checks since the code screen was last opened or the code was resent. From
     * the third failure on, the resend button is enabled without waiting for the timer.
     */
    private int failedCodeSendAttempts = 0;
    /**
     * Blocks a second userConfirm call while one is pending. It is cleared on success and in
     * showError.
     */
    private boolean codeSendInProgress = false;
    /**
     * Null until getClientParks succeeds. While it is null, the PIN save button skips the park
     * step entirely.
     */
    private List<ClientPark> clientParks = null;
    /**
     * Done on the keyboard submits the code. Every action is reported as handled, so the default
     * editor action never runs for these slots.
     */
    private TextView.OnEditorActionListener textCodeActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendCode();
            return true;
        }
        return true;
    };
    /**
     * Consumes every editor action, so Done on a PIN slot does nothing. Saving happens only
     * through the save button, and PIN checking only through the text watcher.
     */
    private TextView.OnEditorActionListener createPinCodeActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return true;
    };
    private TextView.OnEditorActionListener enterPinCodeActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return true;
    };
    /**
     * Any touch on a code slot is consumed and redirected to the first empty slot, so digits can
     * only be entered in order.
     */
    private View.OnTouchListener editTextCodeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            focusLastCodeSlot();
            return true;
        }
    };

    private View.OnTouchListener createPinCodeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            createPinfocusLastCodeSlot();
            return true;
        }
    };

    private View.OnTouchListener enterPinCodeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            enterPinfocusLastCodeSlot();
            return true;
        }
    };
    private RelativeLayout splashImage;
    /**
     * Set once the country request finishes, whether it succeeds or not. hideSplashIfLoaded waits
     * for it before leaving the splash.
     */
    private boolean splashCountryLoaded = false;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = AuthorizeActivity.this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        // Does nothing when the input method service is missing, and any exception from hiding is
        // swallowed.
        if(imm != null)
        try {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored){}
    }

    /**
     * Hides the keyboard, expands the country panel at once and fades it in over 250 ms.
     */
    public void showChooseCountry() {
        hideKeyboard();
        countryExpandable.expand();
        AnimUtil.animate(ValueAnimator.ofFloat(0.0f, 1.0f), 250, countryAlphaAnim);
    }
    /**
     * Fades the country panel out and collapses it only when the fade ends. It then refocuses the
     * phone field and opens the keyboard 100 ms later.
     */
    public void hideChooseCountry() {
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                countryExpandable.collapse();
                textPhone.requestFocus();
                textPhone.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(textPhone, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        });

        AnimUtil.animate(anim, 250, countryAlphaAnim);
    }

    /**
     * Null is ignored and keeps the current country. Setting the text to itself reruns
     * phoneWatcher, so the number is reformatted and capped to the new country's maximum before
     * the send button state is recomputed.
     */
    private void setCurrentCountry(Country country) {
        if(country == null)
            return;

        countryCode.setText(country.getPhonePrefix());
        countryImage.setImageResource(country.getIconResource());
        curCountry = country;

        textPhone.setText(textPhone.getText());
        textPhone.setSelection(textPhone.getText().length());

        updateSendButtonState();
    }

    /**
     * Enabled only once the digit count reaches the country's maximum. Since phoneWatcher caps the
     * digits, this means exactly that length. The disabled state is shown at 30% opacity.
     */
    private void updateSendButtonState() {
        String phone = textPhone.getText().toString();
        phone = phone.replaceAll("[^0-9]", "");
        if(phone.length() < curCountry.getMaxLength()) {
            buttonSend.setEnabled(false);
            buttonSend.setAlpha(0.3f);
        } else {
            buttonSend.setEnabled(true);
            buttonSend.setAlpha(1.0f);
        }
    }

    /**
     * When disabled, the resend button is drawn at 25% opacity. hideSendCodeProgress later fades
     * it back in up to whatever alpha this leaves.
     */
    private void setSendCodeButtonEnabled(boolean enabled) {
        buttonCodeResend.setEnabled(enabled);
        if(enabled)
            buttonCodeResend.setAlpha(1.0f);
        else
            buttonCodeResend.setAlpha(0.25f);
    }

    private void setCreatePINButtonEnabled(boolean enabled) {
        buttonPinCodeSave.setEnabled(enabled);
        if(enabled)
            buttonPinCodeSave.setAlpha(1.0f);
        else
            buttonPinCodeSave.setAlpha(0.25f);
    }

    /**
     * Does nothing unless the field holds exactly the country's maximum number of digits. The
     * number sent is the raw country prefix followed by the digits, together with the device's
     * ANDROID_ID. The loading panel stays up until a callback arrives.
     */
    private void sendPhone() {
        String phone = textPhone.getText().toString();
        phone = phone.replaceAll("[^0-9]", "");

        if (phone.length() == curCountry.getMaxLength()) {
            hideKeyboard();
            showLoading();
            String deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            TaxiApi.userRegister(curCountry.getPhonePrefix() + phone, deviceID,
                    new ICallbackUserRegisterWithAuth() {

                        // Replaces the server's timeout marker with a readable message and shows
                        // the text in red under the phone field, after closing the loading panel.
                        private void showError(String text) {
                            hideLoading();
                            if(text != null && text.compareTo("timeout") == 0) {
                                text = "превышено время ожидания ответа";
                            }
                            inputPhoneHintHelp.setText(text);
                            inputPhoneHintHelp.setTextColor(ContextCompat.getColor(context, R.color.colorErrorTextRed));
                        }

                        // authRequired true means an SMS code must be confirmed. False skips the
                        // code screen and goes straight to PIN creation, which then takes the
                        // phone from the field.
                        @Override
                        public void Success(boolean authRequired) {
                            hideLoading();
                            hideInputPhoneScreen();
                            authState = AuthState.Code;
                            if(authRequired) {
                                showInputCodeScreen();
                            } else {
                                showCreatePinCodeScreen();
                            }
                        }

                        // Shows the error the same way as fail. When the server supplies a tag, it
                        // is also reported to both analytics channels.
                        @Override
                        public void error(String errorText, String tagName) {
                            fail(errorText);
                            if(tagName != null) {
                                AnalyticsKt.reportAppEvent(tagName);
                                AnalyticsKt.reportFbEvent("fb_mobile_initiated_checkout");
                            }
                        }

                        @Override
                        public void fail(String errorText) {
                            showError(errorText);
                        }

                        @Override
                        public void error(Throwable e) {
                            showError(e.getLocalizedMessage());
                        }
                    }, 1);
        }
    }

    /**
     * Shows the loading panel at once and fades it in. hideLoading collapses it only after its
     * fade-out ends.
     */
    private void showLoading() {
        loadingExpandable.setExpansion(1);
        AnimUtil.animate(ValueAnimator.ofFloat(0.0f, 1.0f), 250, loadingAlphaAnim);
    }

    private void hideLoading() {
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingExpandable.setExpansion(0);
            }
        });

        AnimUtil.animate(anim, 250, loadingAlphaAnim);
    }

    /**
     * Walks the whole subtree depth first and sets enabled on every descendant, while the group
     * passed in keeps its own state. The screens use it so that hidden overlays stop taking input.
     */
    public static void recSetEnabled(ViewGroup fragmentLayout, boolean enabled) {
        int childCount = fragmentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = fragmentLayout.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                recSetEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Disables the phone screen before fading it. When the screen is already almost invisible the
     * fade is skipped, because the animation starts from full opacity and would flash the screen
     * back on.
     */
    private void hideInputPhoneScreen() {
        recSetEnabled(inputPhoneScreen, false);
        if(inputPhoneScreen.getAlpha() < 0.01f) {
            hideKeyboard();
            return;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideKeyboard();
            }
        });
        AnimUtil.animate(anim, 250, inputPhoneScreenAlphaAnim);
    }

    /**
     * Loads client info first so the destination can depend on it. The news flag wins; otherwise a
     * client who has already seen the map goes to the main screen, and anyone else gets the
     * tutorial with the map tutorial flag set. Only the success path finishes this activity. On
     * fail or error the main activity opens on top of it.
     */
    public void startMainActivity() {
        hideKeyboard();
        TaxiApi.getClientInfo(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), new ICallbackClientInfo() {
            @Override
            public void Success(ApiResponseClientInfo.ClientInfo clientInfo) {
                UserInfo.INSTANCE.setClientInfo(clientInfo);

                boolean isMapWasShown = clientInfo.wasShownMapForPush;
                if(!isMapWasShown) {
                    UserInfo.INSTANCE.setShowMapTutorial(true);
                }

                if(GlobalData.START_NEWS_FROM_NOTIFICATION)
                    runNewsActivity();
                else if(isMapWasShown)
                    runMainActivity();
                else
                    runTutorialActivity();

                finish();
            }

            @Override
            public void fail(String text) {
                runMainActivity();
            }

            @Override
            public void error(Throwable throwable) {
                runMainActivity();
                BaseViewModelKt.handleError(throwable);
            }
        });
    }

    /**
     * The three launchers below only start an activity; finishing this one is left to the caller.
     */
    void runTutorialActivity() {
        Intent intent = new Intent(context, TutorialActivity.class);
        startActivity(intent);
    }

    void runNewsActivity() {
        Intent intent = new Intent(context, NewHelpActivity.class);
        startActivity(intent);
    }

    void runMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Re-locks the app on every return. If a phone and PIN are stored, the PIN screen is shown
     * after 500 ms unless it is already visible. This runnable is queued later than the 100 ms
     * layout step from onCreate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(isUserAuth()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(enterPinCodeScreen.getVisibility() != View.VISIBLE)
                        showPinScreen();
                }
            }, 500);
        }
    }

    /**
     * Binds the park picker, starts it collapsed and lets its back button close it. The list
     * contents and click handler are installed later by getClientParks.
     */
    private void initializeParks() {
        parksListView = (ListView)findViewById(R.id.park_list);
        parksExpandable = (ExpandableLayout)findViewById(R.id.expandable_layout_choose_park);
        chooseParkLayout = (RelativeLayout)findViewById(R.id.choose_park_layout);
        parksExpandable.setExpansion(0);

        ImageButton buttonParkBack = (ImageButton)findViewById(R.id.button_park_back);
        buttonParkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChoosePark();
            }
        });
    }

    /**
     * Uses the same fade-then-collapse order as the other panels, so the panel keeps its size
     * while it fades.
     */
    private void hideChoosePark() {
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parksExpandable.collapse();
            }
        });

        AnimUtil.animate(anim, 250, parksAlphaAnim);
    }

    private void showChoosePark() {
        hideKeyboard();
        parksExpandable.expand();
        AnimUtil.animate(ValueAnimator.ofFloat(0.0f, 1.0f), 250, parksAlphaAnim);
    }

    /**
     * The news flag is a global. When extras exist, it is overwritten by whether OPEN_NEWS equals
     * "1". The boolean extra can then only switch it on, never off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            GlobalData.START_NEWS_FROM_NOTIFICATION = bundle.getString("OPEN_NEWS", "0").compareTo("1") == 0;
        }
        if(!GlobalData.START_NEWS_FROM_NOTIFICATION)
            GlobalData.START_NEWS_FROM_NOTIFICATION = getIntent().getBooleanExtra("EXTRA_START_NEWS", false);

        authState = AuthState.Phone;
        Log.d("myLog", "AuthorizeActivity onCreate");

        // setContentView and all view binding wait 100 ms on a separate Handler. Because of this,
        // onDestroy's cleanup of the handler field never cancels this step, and no view field may
        // be used before it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.activity_authorize);
                initializeActivity();
            }
        }, 100);
    }

    /**
     * Binding order matters here. initializeInputCodeScreen assigns buttonSend before its click
     * listener is set below. setCurrentCountry runs only after the phone field, hint views and
     * country views exist, because it reruns phoneWatcher.
     */
    void initializeActivity() {
        LinearLayout phoneEditLayout = (LinearLayout) findViewById(R.id.phone_edit_layout);
        phoneEditLayout.setOnClickListener(focusEditPhone);


        // The mask over the phone field forwards taps to the field and opens the keyboard.
        View phoneMask = findViewById(R.id.input_phone_mask);
        phoneMask.setClickable(true);
        phoneMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textPhone.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textPhone, InputMethodManager.SHOW_IMPLICIT);
                textPhone.requestFocusFromTouch();
            }
        });

        // Screen shown when the park lookup fails. Its close button forgets the phone and returns
        // to phone entry.
        outOfBarankaScreen = (FrameLayout)findViewById(R.id.screen_out_of_baranka);

        outOfBarankaTitle = (TextView) outOfBarankaScreen.findViewById(R.id.out_of_baranka_title);
        outOfBarankaTitle.setText("Вы не подключены\nк системе");
        ImageButton outOfBarankaCloseButton = (ImageButton) findViewById(R.id.out_of_baranka_button_close);
        outOfBarankaCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo.INSTANCE.setPhone(null);
                hideAgreementScreen();
                showInputPhoneScreen();
                outOfBarankaScreen.setVisibility(View.GONE);
            }
        });
        outOfBarankaScreen.setVisibility(View.GONE);

        initializeInputCodeScreen();
        initializeCreatePinCodeScreen();
        initializeEnterPinCodeScreen();
        screenContract = new ContractScreenNew(this);

        // The ANDROID_ID is stored here once and sent with the later client info and park
        // requests.
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UserInfo.INSTANCE.setDeviceId(deviceID);

        initializeParks();

        hideInputCodeScreen();
        hideEnterPinCodeScreen();
        hideCreatePinCodeScreen();

        // The splash stays up until the country list request finishes, successfully or not.
        splashImage = (RelativeLayout)findViewById(R.id.splash_image);
        splashImage.setVisibility(View.VISIBLE);
        ImageView splashCenterImage = (ImageView)splashImage.findViewById(R.id.splash_logo);
        splashCenterImage.setPadding(0, 0, 0, dpToPx(220));
        splashCenterImage.setScaleX(0.9f);
        splashCenterImage.setScaleY(0.9f);

        splashCountryLoaded = false;

        agreementExpandable = (ExpandableLayout)findViewById(R.id.expandable_layout_agreement);
        agreementExpandable.setExpansion(0);
        agreementScreen = (RelativeLayout)findViewById(R.id.license_agreement_screen);
        agreementButtonBack = (ImageButton) findViewById(R.id.button_agreement_back);
        // Going back from the agreement also forgets the phone, so a later resume does not jump to
        // PIN entry.
        agreementButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAgreementScreen();
                showInputPhoneScreen();
                UserInfo.INSTANCE.setPhone(null);
            }
        });
        agreementButtonAccept = (Button)findViewById(R.id.button_agreement_accept);
        // Accepting clears the autoregistration flag. After that, a correct PIN goes straight to
        // the main flow only if the stored agreement flag is also set.
        agreementButtonAccept.setOnClickListener(v -> {
            UserInfo.INSTANCE.setFromAuthoregistration(false);
            startMainActivity();
        });

        agreementText = (HtmlTextView) findViewById(R.id.text_agreement);

        inputPhoneHintHelp = (TextView) findViewById(R.id.input_phone_hint_help);

        inputPhoneScreen = (RelativeLayout) findViewById(R.id.input_phone);
        // Tapping empty space on the phone screen closes the keyboard and drops focus.
        inputPhoneScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                View view = AuthorizeActivity.this.getCurrentFocus();
                if(view != null) {
                    view.clearFocus();
                }
            }
        });

        inputPhoneLayout = (RelativeLayout) findViewById(R.id.input_phone_layout);
        inputCodeLayout = (LinearLayout) findViewById(R.id.input_code_layout);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhone();
            }
        });

        countryCode = (TextView)findViewById(R.id.tariff_desc);
        countryImage = (ImageView)findViewById(R.id.country_image);

        textPhone = (EditText) findViewById(R.id.phone_number);
        textPhone.addTextChangedListener(phoneWatcher);
        // Done, Next or Send submit only a complete number. A submit returns false, so the editor
        // also runs its default action. Every other case is consumed and ignored.
        textPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String phone = textPhone.getText().toString();
                phone = phone.replaceAll("[^0-9]", "");

                if(phone.length() == curCountry.getMaxLength() &&
                        (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND)) {
                    sendPhone();
                    hideKeyboard();
                    textPhone.clearFocus();
                    return false;
                }
                return true;
            }
        });

        hintPhone = (TextView) findViewById(R.id.phone_hint);

        bChooseCountry = (Button)findViewById(R.id.button_choose_country);
        bChooseCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseCountry();
            }
        });

        ImageButton buttonCountryBack = (ImageButton)findViewById(R.id.button_country_back);
        buttonCountryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChooseCountry();
            }
        });

        ImageButton buttonLoadingClose = (ImageButton)findViewById(R.id.button_loading_close);
        buttonLoadingClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
            }
        });

        loadingExpandable = (ExpandableLayout)findViewById(R.id.expandable_loading_panel) ;
        // The loading panel starts collapsed; showLoading expands it when the phone is sent.
        loadingExpandable.setExpansion(0);

        countryListView = (ListView)findViewById(R.id.country_list);
        countryExpandable = (ExpandableLayout)findViewById(R.id.expandable_layout_choose_country);
        chooseCountryLayout = (RelativeLayout)findViewById(R.id.choose_country_layout);
        countryExpandable.setExpansion(0);

        setCurrentCountry(curCountry);

        // Countries are sorted by their order value. Every outcome ends the splash wait, so a
        // failed request leaves the default country in place.
        TaxiApi.getCountries(new ICallbackCountries() {
            @Override
            public void Success(List<Country> countries) {
                countryList = countries;
                Collections.sort(countryList, new Comparator<Country>() {
                    @Override
                    public int compare(Country o1, Country o2) {
                        return o1.getOrder() - o2.getOrder();
                    }
                });
                ChooseCountryAdapter countryAdapter = new ChooseCountryAdapter(countryList, getApplicationContext());
                countryListView.setAdapter(countryAdapter);
                // The first country after sorting replaces the default, which also reformats any
                // digits already typed.
                setCurrentCountry(countryList.get(0));
                hideSplashIfLoaded(SplashLoaded.Countries);
            }

            @Override
            public void fail(String errorText) {
                Log.e("TaxiApi", "Failed to get countries; " + errorText);
                hideSplashIfLoaded(SplashLoaded.Countries);
            }

            @Override
            public void error(Throwable e) {
                Log.e("TaxiApi", "Network error: " + e.getMessage());
                hideSplashIfLoaded(SplashLoaded.Countries);
            }
        });

        // Picking a country applies it and closes the panel, which puts focus back on the phone
        // field.
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!parent.isEnabled() && countryList != null)
                    return;
                Country country = countryList.get(position);
                setCurrentCountry(country);
                hideChooseCountry();
            }
        });

        updateSendButtonState();
    }

    /**
     * One watcher per slot, tied to its own slot, the slot after it (null for the last) and the
     * screen's hint view. The type decides what a filled last slot triggers.
     */
    public class TextWatcherCode implements TextWatcher {
        private int oldLen;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldLen = s.length();
        }

        private int newLen;
        private EditText code;
        private EditText nextCode;
        private String hintText;
        private TextView hintView;
        private TextWatcherType type;


        /**
         * Any text that is not exactly one digit is normalised: the first digit stays, the
         * remaining digits go to the next slot, and focus follows them. That setText fires the
         * next slot's own watcher, so pasting 1234 into slot 0 cascades to 1, 2, 3 and 4 across
         * all four slots. With no next slot, the extra digits are dropped. The hint is also reset
         * to its default text and colour.
         */
        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            newLen = s.length();
            String log = "newLen: " + newLen;
            Log.d("TextWatcher", log);
            String filtered = s.toString();
            filtered = filtered.replaceAll("[^0-9]", "");
            // Keep a single digit here and move the rest (e.g. a pasted code) into the next slot
            if(!filtered.contentEquals(s) || filtered.length() > 1)
            {
                log = "s: " + s + " filtered: " + filtered;
                Log.d("TextWatcher", log);
                code.removeTextChangedListener(this);
                code.setText(filtered.substring(0, 1));
                hintView.setText(hintText);
                hintView.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));
                if(nextCode != null) {
                    nextCode.setText(filtered.substring(1));
                    nextCode.requestFocus();
                    nextCode.setSelection(nextCode.getText().length() == 0 ? 0 : 1);
                }
                code.addTextChangedListener(this);
            }
        }

        /**
         * Runs after every change, including the clearing done when a screen opens. The non-empty
         * checks on the last slot keep a cleared slot from submitting a code or checking a PIN.
         */
        @Override
        public void afterTextChanged(Editable s) {
            Log.d("PIN", "TYPE: " + type.toString());
            // On the code screen only the last slot submits, and only when it holds a digit. The
            // resend button is enabled just before the code is sent.
            if(type == TextWatcherType.CODE && nextCode == null && code.getText().length() > 0) {
                setSendCodeButtonEnabled(true);
                sendCode();
            } else {
                if(type == TextWatcherType.PIN_CREATE) {
                    // Save only once all four slots hold a digit, as the PIN check compares four
                    boolean full = true;
                    for (CodeEditText slot : editTextsPinCodeCreate) full &= slot.length() > 0;
                    setCreatePINButtonEnabled(full);
                } else if(type == TextWatcherType.PIN_INPUT && nextCode == null && code.getText().length() > 0) {
                    String pin = UserInfo.INSTANCE.getPin();
                    String enteredPin = String.format("%s%s%s%s", editTextsPinCodeEnter[0].getText(),editTextsPinCodeEnter[1].getText(),editTextsPinCodeEnter[2].getText(),editTextsPinCodeEnter[3].getText());
                    Log.d("PIN", "pin entered");
                    if(Objects.equals(pin, enteredPin)) {
                        if(!UserInfo.INSTANCE.getFromAuthoregistration() && UserInfo.INSTANCE.getAgreementApplied()) {
                            startMainActivity();
                        } else {
                            checkContractData();
                        }
                    } else {
                        enterPinCodeHint.setText("Неверный PIN-код. Попробуйте ещё раз");
                        enterPinCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorErrorTextRed));
                    }
                }
            }
        }

        /**
         * hintText is the default hint that this slot restores whenever it normalises its text.
         */
        public TextWatcherCode(EditText code, EditText nextCode, TextView hintView, String hintText, TextWatcherType type){
            this.code = code;
            this.nextCode = nextCode;
            this.hintText = hintText;
            this.hintView = hintView;
            this.type = type;
        }
        private Runnable checkForSelection = new Runnable() {
            @Override
            public void run() {
                if(code.getText().length() > 0 && nextCode != null){
                    nextCode.requestFocus();
                    nextCode.setSelection(nextCode.getText().length() == 0 ? 0 : 1);
                }
            }
        };
    }

    /**
     * CODE submits the SMS code, PIN_CREATE toggles the save button, and PIN_INPUT compares the
     * digits with the stored PIN.
     */
    public enum TextWatcherType { CODE, PIN_CREATE, PIN_INPUT }

    /**
     * Called by CodeEditText when backspace is pressed in an empty slot. The previous slot is
     * cleared and focused, so backspace walks left one digit at a time. The first slot has no
     * previous slot, so nothing happens there.
     */
    public static class EditTextBackspaceWatcher implements CodeEditText.IEmptyBackspaceCallback {
        private EditText prevCode;

        public EditTextBackspaceWatcher(EditText prevCode) {
            this.prevCode = prevCode;
        }

        @Override
        public void callback() {
            if(prevCode != null) {
                prevCode.setText("");
                prevCode.requestFocus();
                prevCode.setSelection(0);
            }
        }

    }

    /**
     * Stores the new PIN as the four slots joined in order. The PIN entry check builds its value
     * the same way, so the two compare equal for the same digits.
     */
    private void savePINCode() {
        String pin = String.format("%s%s%s%s", editTextsPinCodeCreate[0].getText(),editTextsPinCodeCreate[1].getText(),editTextsPinCodeCreate[2].getText(),editTextsPinCodeCreate[3].getText());
        UserInfo.INSTANCE.setPin(pin);
    }

    private void initializeCreatePinCodeScreen() {
        createPinCodeScreen = (RelativeLayout)findViewById(R.id.pin_code_create_screen);

        editTextsPinCodeCreate[0] = (CodeEditText)findViewById(R.id.pin_code_create_num_1);
        editTextsPinCodeCreate[1] = (CodeEditText)findViewById(R.id.pin_code_create_num_2);
        editTextsPinCodeCreate[2] = (CodeEditText)findViewById(R.id.pin_code_create_num_3);
        editTextsPinCodeCreate[3] = (CodeEditText)findViewById(R.id.pin_code_create_num_4);

        // Each slot gets the touch redirect and a mutated background, so the underline tint
        // applies to that slot alone rather than to a shared drawable.
        for (int i = 0; i < 4; i++) {
            editTextsPinCodeCreate[i].setOnTouchListener(createPinCodeTouchListener);
            Drawable d = editTextsPinCodeCreate[i].getBackground().mutate();
            d.setColorFilter(getResources().getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP);
        }

        editTextsPinCodeCreate[0].setOnEditorActionListener(createPinCodeActionListener);
        editTextsPinCodeCreate[1].setOnEditorActionListener(createPinCodeActionListener);
        editTextsPinCodeCreate[2].setOnEditorActionListener(createPinCodeActionListener);
        editTextsPinCodeCreate[3].setOnEditorActionListener(createPinCodeActionListener);

        createPinCodeHint = (TextView)findViewById(R.id.pin_code_create_hint);

        // Each slot's watcher points at the next slot and its backspace handler at the previous
        // one. The last slot has no next slot and the first has no previous one.
        editTextsPinCodeCreate[0].addTextChangedListener(new TextWatcherCode(editTextsPinCodeCreate[0], editTextsPinCodeCreate[1], createPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_CREATE));
        editTextsPinCodeCreate[0].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(null));

        editTextsPinCodeCreate[1].addTextChangedListener(new TextWatcherCode(editTextsPinCodeCreate[1], editTextsPinCodeCreate[2], createPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_CREATE));
        editTextsPinCodeCreate[1].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeCreate[0]));

        editTextsPinCodeCreate[2].addTextChangedListener(new TextWatcherCode(editTextsPinCodeCreate[2], editTextsPinCodeCreate[3], createPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_CREATE));
        editTextsPinCodeCreate[2].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeCreate[1]));

        editTextsPinCodeCreate[3].addTextChangedListener(new TextWatcherCode(editTextsPinCodeCreate[3], null, createPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_CREATE));
        editTextsPinCodeCreate[3].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeCreate[2]));

        buttonCreatePinCodeBack = (ImageButton) findViewById(R.id.button_pin_code_create_back);
        // Back from PIN creation forgets the phone, returns to phone entry and collapses the
        // loading panel at once.
        buttonCreatePinCodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCreatePinCodeScreen();
                showInputPhoneScreen();
                loadingExpandable.setExpansion(0);
                UserInfo.INSTANCE.setPhone(null);
            }
        });

        buttonPinCodeSave = (Button) findViewById(R.id.button_create_pin_code);
        // The next step depends on the park list. One park is chosen automatically, none goes
        // straight to the contract check, and several open the picker. If the list is still null,
        // only the zero-park case is picked up later, by getClientParks, which checks whether this
        // screen is already disabled. The PIN is stored after these calls, which only start
        // asynchronous work.
        buttonPinCodeSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCreatePinCodeScreen();
                if (clientParks != null) {
                    if (clientParks.size() == 1) {
                        saveCustomerId(clientParks.get(0).customerId);
                        checkContractData();
                    } else if (clientParks.size() == 0) {
                        checkContractData();
                    } else {
                        showChoosePark();
                    }
                }
                savePINCode();
            }
        });
        // Save starts disabled and stays so until all four slots are filled.
        setCreatePINButtonEnabled(false);

        createPinCodeText = (TextView)findViewById(R.id.pin_code_create_text);
        createPinCodeText.setText("Создайте ПИН-код\nдля входа в приложение");
    }

    /**
     * Picks the screen that follows the PIN from the server's answer. Contract fields open the
     * contract screen and mark the agreement as not applied. A showContract flag opens the
     * agreement. Otherwise the main flow starts. Any failure falls back to the agreement screen.
     */
    private void checkContractData() {
        Log.d("TcheckContractData", "Enter");
        TaxiApi.getContractData(new ICallbackContractData() {
            @Override
            public void success(ApiResponseContractData.Response response) {
                Log.d("TcheckContractData", "Success");
                if(response.fields != null) {
                    Log.d("TcheckContractData", "fields not null");
                    screenContract.show(response.introText, response.fields);
                    UserInfo.INSTANCE.setAgreementApplied(false);
                } else if(response.showContract) {
                    Log.d("TcheckContractData", "show contract true");
                    showAgreementScreen();
                } else {
                    UserInfo.INSTANCE.setFromAuthoregistration(false);
                    Log.d("TcheckContractData", "go to main");
                    startMainActivity();
                }
            }

            @Override
            public void fail(String errorText) {
                Log.d("TcheckContractData", "error: " + errorText);
                showAgreementScreen();
            }

            @Override
            public void error(Throwable error) {
                Log.d("TcheckContractData", "crash: " + error.getLocalizedMessage());
                showAgreementScreen();
            }
        });
    }

    /**
     * Stores the chosen park's customer id and registers the Firebase push token. Only failures
     * are logged, and nothing waits for the result.
     */
    private void saveCustomerId(String customerId) {
        UserInfo.INSTANCE.setCustomerId(customerId);

        TaxiApi.registerClientPushToken(FirebaseInstanceId.getInstance().getToken(), new ICallbackBase() {
            @Override
            public void fail(String errorText) {
                Log.d("registerClientPushToken", "Fail: " + errorText);
            }

            @Override
            public void error(Throwable error) {
                Log.d("registerClientPushToken", "Error: " + error.getMessage());
            }
        });
    }

    private void initializeEnterPinCodeScreen() {
        enterPinCodeScreen = (RelativeLayout)findViewById(R.id.pin_code_enter_screen);

        editTextsPinCodeEnter[0] = (CodeEditText)findViewById(R.id.pin_code_enter_num_1);
        editTextsPinCodeEnter[1] = (CodeEditText)findViewById(R.id.pin_code_enter_num_2);
        editTextsPinCodeEnter[2] = (CodeEditText)findViewById(R.id.pin_code_enter_num_3);
        editTextsPinCodeEnter[3] = (CodeEditText)findViewById(R.id.pin_code_enter_num_4);

        // The listener set in this loop is replaced just below, because a view holds a single
        // editor action listener. These slots therefore end up with enterPinCodeActionListener.
        for (int i = 0; i < 4; i++) {
            editTextsPinCodeEnter[i].setOnEditorActionListener(textCodeActionListener);
            Drawable d = editTextsPinCodeEnter[i].getBackground().mutate();
            d.setColorFilter(getResources().getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP);
        }

        editTextsPinCodeEnter[0].setOnEditorActionListener(enterPinCodeActionListener);
        editTextsPinCodeEnter[1].setOnEditorActionListener(enterPinCodeActionListener);
        editTextsPinCodeEnter[2].setOnEditorActionListener(enterPinCodeActionListener);
        editTextsPinCodeEnter[3].setOnEditorActionListener(enterPinCodeActionListener);

        enterPinCodeHint = (TextView)findViewById(R.id.pin_code_enter_hint);

        editTextsPinCodeEnter[0].addTextChangedListener(new TextWatcherCode(editTextsPinCodeEnter[0], editTextsPinCodeEnter[1], enterPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_INPUT));
        editTextsPinCodeEnter[0].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(null));

        editTextsPinCodeEnter[1].addTextChangedListener(new TextWatcherCode(editTextsPinCodeEnter[1], editTextsPinCodeEnter[2], enterPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_INPUT));
        editTextsPinCodeEnter[1].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeEnter[0]));

        editTextsPinCodeEnter[2].addTextChangedListener(new TextWatcherCode(editTextsPinCodeEnter[2], editTextsPinCodeEnter[3], enterPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_INPUT));
        editTextsPinCodeEnter[2].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeEnter[1]));

        editTextsPinCodeEnter[3].addTextChangedListener(new TextWatcherCode(editTextsPinCodeEnter[3], null, enterPinCodeHint, "Введите ПИН-код", TextWatcherType.PIN_INPUT));
        editTextsPinCodeEnter[3].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsPinCodeEnter[2]));

        buttonEnterPinCodeBack = (ImageButton) findViewById(R.id.button_pin_code_enter_back);
        // Back and forgot PIN do the same thing. Clearing the stored phone makes isUserAuth false,
        // so onResume stops returning to PIN entry and the user must sign in by phone again.
        buttonEnterPinCodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEnterPinCodeScreen();
                showInputPhoneScreen();
                loadingExpandable.setExpansion(0);
                UserInfo.INSTANCE.setPhone(null);
            }
        });

        buttonPinCodeForgot = (Button) findViewById(R.id.button_forgot_pin_code);
        buttonPinCodeForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEnterPinCodeScreen();
                showInputPhoneScreen();
                loadingExpandable.setExpansion(0);
                UserInfo.INSTANCE.setPhone(null);
            }
        });

        enterPinCodeText = (TextView)findViewById(R.id.pin_code_enter_text);
        enterPinCodeText.setText("Введите ПИН-код\nдля входа в приложение");
    }

    /**
     * Binds the code screen and, at its end, the phone screen's send button.
     */
    private void initializeInputCodeScreen() {
        inputCodeScreen = (RelativeLayout)findViewById(R.id.code_input_screen);

        editTextsCode[0] = (CodeEditText)findViewById(R.id.code_num_1);
        editTextsCode[1] = (CodeEditText)findViewById(R.id.code_num_2);
        editTextsCode[2] = (CodeEditText)findViewById(R.id.code_num_3);
        editTextsCode[3] = (CodeEditText)findViewById(R.id.code_num_4);

        // Each code slot submits on Done, redirects touches to the first empty slot and gets its
        // own tinted underline.
        for (int i = 0; i < 4; i++) {
            editTextsCode[i].setOnEditorActionListener(textCodeActionListener);
            editTextsCode[i].setOnTouchListener(editTextCodeTouchListener);
            Drawable d = editTextsCode[i].getBackground().mutate();
            d.setColorFilter(getResources().getColor(R.color.colorCodeUnderline), PorterDuff.Mode.SRC_ATOP);
        }

        editTextsCode[0].setOnEditorActionListener(textCodeActionListener);
        editTextsCode[1].setOnEditorActionListener(textCodeActionListener);
        editTextsCode[2].setOnEditorActionListener(textCodeActionListener);
        editTextsCode[3].setOnEditorActionListener(textCodeActionListener);

        inputCodeHint = (TextView)findViewById(R.id.code_hint);

        editTextsCode[0].addTextChangedListener(new TextWatcherCode(editTextsCode[0], editTextsCode[1], inputCodeHint, "Введите код из смс", TextWatcherType.CODE));
        editTextsCode[0].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(null));

        editTextsCode[1].addTextChangedListener(new TextWatcherCode(editTextsCode[1], editTextsCode[2], inputCodeHint, "Введите код из смс", TextWatcherType.CODE));
        editTextsCode[1].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsCode[0]));

        editTextsCode[2].addTextChangedListener(new TextWatcherCode(editTextsCode[2], editTextsCode[3], inputCodeHint, "Введите код из смс", TextWatcherType.CODE));
        editTextsCode[2].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsCode[1]));

        editTextsCode[3].addTextChangedListener(new TextWatcherCode(editTextsCode[3], null, inputCodeHint, "Введите код из смс", TextWatcherType.CODE));
        editTextsCode[3].setEmptyBackspaceCallback(new EditTextBackspaceWatcher(editTextsCode[2]));

        buttonCodeBack = (ImageButton) findViewById(R.id.button_code_back);
        buttonCodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputCodeScreen();
                showInputPhoneScreen();
                loadingExpandable.setExpansion(0);
                UserInfo.INSTANCE.setPhone(null);
            }
        });

        buttonCodeResend = (Button) findViewById(R.id.button_send_code);
        // Resend repeats the registration request for the current phone, restarts the 60-second
        // resend lock and empties the slots so a new code can be typed.
        buttonCodeResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhone();
                inputCodeHint.setText("Код повторно отправлен");
                inputCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));
                refreshResendCodeButton();
                clearCodeInput();
            }
        });

        // The progress indicator starts invisible, zero height and disabled. showSendCodeProgress
        // gives it a 48 dp square while a code is checked.
        sendCodeProgress = (ProgressBar)findViewById(R.id.send_code_progress);
        sendCodeProgress.setAlpha(0.0f);
        sendCodeProgress.setLayoutParams(new LinearLayout.LayoutParams(sendCodeProgress.getMeasuredWidth(), 0));
        sendCodeProgress.setEnabled(false);
        buttonSend = (Button)findViewById(R.id.button_send);
    }

    /**
     * Only the first empty slot is affected: it gets the keyboard and, unless it already has
     * focus, focus from touch. When all four slots are filled, nothing happens.
     */
    public void focusLastCodeSlot() {
        for (int i = 0; i < editTextsCode.length; i++) {
            if(editTextsCode[i].getText().length() == 0) {
                final InputMethodManager keyboard = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextsCode[i], 0);
                if(editTextsCode[i].hasFocus()) {
                    break;
                } else {
                    editTextsCode[i].requestFocusFromTouch();
                    break;
                }
            }
        }
    }

    /**
     * Same first-empty-slot rule as focusLastCodeSlot, applied to the PIN creation slots.
     */
    final void createPinfocusLastCodeSlot() {
        for (int i = 0; i < editTextsPinCodeCreate.length; i++) {
            if(editTextsPinCodeCreate[i].getText().length() == 0) {
                final InputMethodManager keyboard = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextsPinCodeCreate[i], 0);
                if(editTextsPinCodeCreate[i].hasFocus()) {
                    break;
                } else {
                    editTextsPinCodeCreate[i].requestFocusFromTouch();
                    break;
                }
            }
        }
    }

    /**
     * Same first-empty-slot rule, applied to the PIN entry slots.
     */
    final void enterPinfocusLastCodeSlot() {
        for (int i = 0; i < editTextsPinCodeEnter.length; i++) {
            if(editTextsPinCodeEnter[i].getText().length() == 0) {
                final InputMethodManager keyboard = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editTextsPinCodeEnter[i], 0);
                if(editTextsPinCodeEnter[i].hasFocus()) {
                    break;
                } else {
                    editTextsPinCodeEnter[i].requestFocusFromTouch();
                    break;
                }
            }
        }
    }

    /**
     * Fades the agreement out and collapses it at the end. authState is left unchanged, so callers
     * show another screen to change it.
     */
    private void hideAgreementScreen() {
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                agreementExpandable.setExpansion(0);
            }
        });

        AnimUtil.animate(anim, 250, agreementAlphaAnim);
    }

    /**
     * Marks the Agreement step, expands the panel at once and fades it in. The agreement text is
     * loaded after the client info request in every outcome, so the accept button appears even if
     * that request fails.
     */
    private void showAgreementScreen() {
        authState = AuthState.Agreement;
        hideSendCodeProgress();
        hideKeyboard();
        agreementExpandable.setExpansion(1);

        TaxiApi.getClientInfo(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), new ICallbackClientInfo() {
            @Override
            public void Success(ApiResponseClientInfo.ClientInfo clientInfo) {
                UserInfo.INSTANCE.setClientInfo(clientInfo);
                updateAgreementWithContactsInfo();
            }

            @Override
            public void fail(String text) {
                updateAgreementWithContactsInfo();
            }

            @Override
            public void error(Throwable throwable) {
                updateAgreementWithContactsInfo();
                BaseViewModelKt.handleError(throwable);
            }
        });

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideKeyboard();
            }
        });
        AnimUtil.animate(anim, 250, agreementAlphaAnim);
    }

    /**
     * Renders the bundled licence.html asset as HTML, with remote images fetched by
     * HtmlHttpImageGetter. The spinner is hidden and the accept button shown even when the asset
     * cannot be read.
     */
    private void updateAgreementWithContactsInfo() {
        try {
            String licenceAgreementContent = CustomContactsController.convertToString(getApplicationContext().getAssets().open("licence.html"));
            agreementText.setHtml(licenceAgreementContent, new HtmlHttpImageGetter(agreementText));
        } catch (IOException e) {
            e.printStackTrace();
        }

        findViewById(R.id.progressLicenseAgreement).setVisibility(View.GONE);
        findViewById(R.id.button_agreement_accept).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Called when a code check fails or the agreement opens. It first sets the resend button's
     * state, then fades the button from 0 up to the alpha just set (1.0 or 0.25). Meanwhile the
     * progress fades out and its top padding returns to 0.
     */
    private void hideSendCodeProgress() {
        setSendCodeButtonEnabled(failedCodeSendAttempts > 2 || sendCodeButtonDelayPassed);
        AnimUtil.animate(ValueAnimator.ofFloat(1.0f, 0.0f), 250, sendCodeProgressAlphaAnim);
        AnimUtil.animate(ValueAnimator.ofInt(sendCodeProgress.getPaddingTop(), 0), 250, sendCodeProgressPaddingAnim);
        AnimUtil.animate(ValueAnimator.ofFloat(0.0f, buttonCodeResend.getAlpha()), 250, sendCodeButtonAlphaAnim);
    }

    /**
     * Uses the system display density and truncates. For example, 48 dp at density 2.0 gives 96
     * px, and a negative dp value gives a negative pixel count.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Grows the progress indicator to 48 dp and fades it in. Its top padding moves to -66 dp while
     * the resend button fades out.
     */
    private void showSendCodeProgress() {
        sendCodeProgress.setEnabled(true);

        int height = dpToPx(48);
        sendCodeProgress.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        AnimUtil.animate(ValueAnimator.ofFloat(0.0f, 1.0f), 250, sendCodeProgressAlphaAnim);
        AnimUtil.animate(ValueAnimator.ofInt(0, dpToPx(-66)), 250, sendCodeProgressPaddingAnim);
        AnimUtil.animate(ValueAnimator.ofFloat(1.0f, 0.0f), 250, sendCodeButtonAlphaAnim);
    }

    /**
     * The only states onBackPressed distinguishes; the PIN screens count as Code.
     */
    public enum AuthState { Phone, Code, Agreement }

    /**
     * Re-enables the phone screen, resets its help text and fades it in. The keyboard opens 250 ms
     * later, after the fade.
     */
    private void showInputPhoneScreen() {
        inputPhoneScreen.setVisibility(View.VISIBLE);
        authState = AuthState.Phone;
        recSetEnabled(inputPhoneScreen, true);

        inputPhoneHintHelp.setText("Мы отправим смс с кодом подтверждения");
        inputPhoneHintHelp.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        AnimUtil.animate(anim, 250, inputPhoneScreenAlphaAnim);

        textPhone.requestFocus();
        textPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textPhone, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250);
    }

    /**
     * The three hide methods disable their screen at once. They set it GONE only after the 250 ms
     * fade, closing the keyboard at that point.
     */
    private void hideCreatePinCodeScreen() {
        recSetEnabled(createPinCodeScreen, false);

        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideKeyboard();
                createPinCodeScreen.setVisibility(View.GONE);
            }
        });
        AnimUtil.animate(anim, 250, createPinCodeScreenAlphaAnim);
    }

    private void hideEnterPinCodeScreen() {
        recSetEnabled(enterPinCodeScreen, false);
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideKeyboard();
                enterPinCodeScreen.setVisibility(View.GONE);
            }
        });
        AnimUtil.animate(anim, 250, enterPinCodeScreenAlphaAnim);
    }

    private void hideInputCodeScreen() {
        recSetEnabled(inputCodeScreen, false);
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideKeyboard();
                inputCodeScreen.setVisibility(View.GONE);
            }
        });
        AnimUtil.animate(anim, 250, inputCodeScreenAlphaAnim);
    }

    /**
     * Only the country request is tracked, so the first call marks the splash as ready.
     * checkInitialState runs before the splash is removed, so the right screen is already chosen
     * underneath it.
     */
    private void hideSplashIfLoaded(SplashLoaded loadedType) {
        switch (loadedType) {
            case Countries:
                splashCountryLoaded = true;
                break;

            default:
                break;
        }
        if(splashCountryLoaded) {
            checkInitialState();
            splashImage.setVisibility(View.GONE);
        }
    }
    private enum SplashLoaded { Countries }

    /**
     * A stored phone and PIN lead to PIN entry. Otherwise phone entry is shown without a fade, the
     * other screens are hidden, and the field is focused after 250 ms.
     */
    private void checkInitialState() {
        String phone = UserInfo.INSTANCE.getPhone();
        String pin = UserInfo.INSTANCE.getPin();
        if(phone != null && pin != null) {
            showPinScreen();
        } else {
            inputPhoneScreen.setVisibility(View.VISIBLE);
            Log.d("REMEMBER_PHONE", "no phone! ");
            recSetEnabled(inputCodeScreen, false);
            inputCodeScreen.setVisibility(View.GONE);
            hideCreatePinCodeScreen();
            hideEnterPinCodeScreen();
            textPhone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textPhone.requestFocusFromTouch();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textPhone, InputMethodManager.SHOW_IMPLICIT);
                    textPhone.requestFocusFromTouch();
                }
            }, 250);
        }
    }

    /**
     * Signed in means a stored phone and PIN; clearing the phone is how the back and forgot
     * buttons sign out.
     */
    private boolean isUserAuth() {
        return (UserInfo.INSTANCE.getPhone() != null && UserInfo.INSTANCE.getPin() != null);
    }

    /**
     * Hides every other screen, then shows PIN entry 100 ms later through showPinRunnable.
     * onDestroy removes that runnable along with the rest of the handler's queue.
     */
    private void showPinScreen() {
        recSetEnabled(inputCodeScreen, false);
        inputCodeScreen.setVisibility(View.GONE);
        hideCreatePinCodeScreen();
        hideInputPhoneScreen();
        handler.postDelayed(showPinRunnable, 100);
    }

    /**
     * Resets the hint, fades the screen in, and clears the slots from last to first before
     * re-enabling them. Clearing fires the watchers, but the empty last slot never triggers a PIN
     * check.
     */
    private void showInputPINCodeScreen() {
        enterPinCodeHint.setText("Введите ПИН-код");
        enterPinCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));
        enterPinCodeScreen.setVisibility(View.VISIBLE);
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        AnimUtil.animate(anim, 250, enterPinCodeScreenAlphaAnim);
        try {
            editTextsPinCodeEnter[3].setText("");
            editTextsPinCodeEnter[2].setText("");
            editTextsPinCodeEnter[1].setText("");
            editTextsPinCodeEnter[0].setText("");
            recSetEnabled(enterPinCodeScreen, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used after SMS confirmation and when registration needs no code. If no phone was stored yet,
     * it is built from the prefix without "+" and the field's digits. The park request starts
     * here, so its answer may arrive before Save is pressed.
     */
    private void showCreatePinCodeScreen() {
        if(UserInfo.INSTANCE.getPhone() == null || UserInfo.INSTANCE.getPhone().isEmpty()) {
            String phone = textPhone.getText().toString();
            phone = phone.replaceAll("[^0-9]", "");
            UserInfo.INSTANCE.setPhone(curCountry.getPhonePrefix().replace("+", "") + phone);
        }

        getClientParks();

        createPinCodeHint.setText("Введите ПИН-код");
        createPinCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        createPinCodeScreen.setVisibility(View.VISIBLE);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        AnimUtil.animate(anim, 250, createPinCodeScreenAlphaAnim);
        editTextsPinCodeCreate[3].setText("");
        editTextsPinCodeCreate[2].setText("");
        editTextsPinCodeCreate[1].setText("");
        editTextsPinCodeCreate[0].setText("");
        recSetEnabled(createPinCodeScreen, true);
        // recSetEnabled has just enabled the save button along with the rest of the screen, so it
        // is disabled again until all slots are filled.
        buttonPinCodeSave.setEnabled(false);

        AnalyticsKt.reportAppEvent("AuthorizationSuccess");
    }

    /**
     * Marks the Code step, collapses the loading panel, clears the slots, enables the screen and
     * starts the resend lock.
     */
    private void showInputCodeScreen() {
        authState = AuthState.Code;
        inputCodeScreen.setVisibility(View.VISIBLE);
        loadingExpandable.setExpansion(0);
        inputCodeHint.setText("Введите код из смс");
        inputCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorCodeHint));

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        AnimUtil.animate(anim, 250, inputCodeScreenAlphaAnim);
        editTextsCode[3].setText("");
        editTextsCode[2].setText("");
        editTextsCode[1].setText("");
        editTextsCode[0].setText("");
        recSetEnabled(inputCodeScreen, true);
        refreshResendCodeButton();
    }

    /**
     * Disables resend, resets the failure count and the delay flag, and restarts the 60000 ms
     * timer. Removing the timer first keeps only one pending at a time.
     */
    private void refreshResendCodeButton() {
        setSendCodeButtonEnabled(false);
        failedCodeSendAttempts = 0;
        sendCodeButtonDelayPassed = false;
        if (handler != null) {
            handler.removeCallbacks(sendCodeButtonDelay);
            handler.postDelayed(sendCodeButtonDelay, 60000);
        }
    }

    /**
     * For example, after three wrong codes the count is 3, so the timer is cancelled and resend is
     * enabled early.
     */
    private void codeSendAttemptFailed() {
        failedCodeSendAttempts++;
        if(failedCodeSendAttempts > 2 || sendCodeButtonDelayPassed) {
            handler.removeCallbacks(sendCodeButtonDelay);
            setSendCodeButtonEnabled(true);
        }
    }

    /**
     * Clears all four slots and focuses the first empty one, now and again 100 ms later.
     */
    private void clearCodeInput() {
        editTextsCode[0].setText("");
        editTextsCode[1].setText("");
        editTextsCode[2].setText("");
        editTextsCode[3].setText("");
        focusLastCodeSlot();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusLastCodeSlot();
            }
        }, 100);
    }

    /**
     * Builds the stored-phone form: the prefix without "+" followed by the field's digits. For
     * example, "+1" and " 912   345 67 89" give "19123456789".
     */
    private String getCurrentPhone() {
        String phone = curCountry.getPhonePrefix().replace("+", "");
        String untrimmed = textPhone.getText().toString();
        untrimmed = untrimmed.replaceAll("[^0-9]", "");
        phone = phone + untrimmed;
        return phone;
    }

    /**
     * The code is the four slots joined in order. The phone sent is the raw prefix plus the
     * digits, while the one stored on success has "+" removed. The progress is shown after the
     * request starts, and the in-progress flag is cleared only in a callback.
     */
    private void sendCode() {
        if(codeSendInProgress)
            return;
        codeSendInProgress = true;
        String code = String.format("%s%s%s%s", editTextsCode[0].getText(),editTextsCode[1].getText(),editTextsCode[2].getText(),editTextsCode[3].getText());
        String phone = textPhone.getText().toString().replaceAll("[^0-9]", "");
        hideKeyboard();

        TaxiApi.userConfirm(curCountry.getPhonePrefix() + phone, Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID),
                code, new ICallbackUserRegister() {

                    // Each failure counts towards early resend. It also hides the progress, shows
                    // the message in red and empties the slots, which puts focus back on the first
                    // slot.
                    private void showError(String text) {
                        codeSendAttemptFailed();
                        if(text != null && text.compareTo("timeout") == 0) {
                            text = "превышено время ожидания ответа";
                        }
                        codeSendInProgress = false;
                        hideSendCodeProgress();
                        inputCodeHint.setText(text);
                        inputCodeHint.setTextColor(ContextCompat.getColor(context, R.color.colorErrorTextRed));
                        clearCodeInput();
                    }

                    @Override
                    public void Success() {
                        // The stored phone drops "+" from the prefix, giving the form that later
                        // client and park requests read from UserInfo.
                        UserInfo.INSTANCE.setPhone(curCountry.getPhonePrefix().replace("+", "")
                                + phone);

                        hideInputCodeScreen();
                        showCreatePinCodeScreen();
                        codeSendInProgress = false;
                    }

                    // Any server refusal is shown as a fixed wrong-code message rather than the
                    // server's text.
                    @Override
                    public void fail(String errorText) {
                        showError("Неверный код. Попробуйте еще раз");
                    }

                    @Override
                    public void error(Throwable e) {
                        showError(e.getLocalizedMessage());
                    }
                });
        showSendCodeProgress();
    }

    /**
     * Requests the parks for the stored phone and device id. When parks exist, the adapter and
     * click handler are installed so the picker is ready whenever it opens.
     */
    void getClientParks() {
        TaxiApi.getClientParks(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), false, new ICallbackParks() {
            @Override
            public void Success(List<ClientPark> clientParks) {
                // Stored first, so the save button sees the list whichever of the two finishes
                // first.
                AuthorizeActivity.this.clientParks = clientParks;

                if(clientParks.size() == 0) {
                    // With no parks, the picker is closed in case it was open.
                    hideChoosePark();
                    // While the PIN is being created, its Save goes on to the contract
                    if(!editTextsPinCodeCreate[0].isEnabled())
                        checkContractData();
                } else {
                    ChooseParkAdapter parkAdapter = new ChooseParkAdapter(clientParks, getApplicationContext());
                    parksListView.setAdapter(parkAdapter);
                    parksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A park click saves its customer id, closes the picker and continues
                            // to the contract check.
                            if(!parent.isEnabled() && AuthorizeActivity.this.clientParks != null)
                                return;
                            ClientPark park = AuthorizeActivity.this.clientParks.get(position);
                            saveCustomerId(park.customerId);
                            hideChoosePark();
                            checkContractData();
                        }
                    });
                }
            }

            // A refusal shows the out-of-system screen with the server text as its title. A
            // network error shows it with the title set at start-up.
            @Override
            public void fail(String errorText) {
                hideChoosePark();
                outOfBarankaScreen.setVisibility(View.VISIBLE);
                outOfBarankaTitle.setText(errorText);
                BaseViewModelKt.showSystemMessage(errorText);
            }

            @Override
            public void error(Throwable error) {
                outOfBarankaScreen.setVisibility(View.VISIBLE);
                hideChoosePark();
                BaseViewModelKt.handleError(error);
            }
        });
    }

    /**
     * Each state undoes one step. Phone leaves with the default behaviour. Code hides the code
     * screen and both PIN screens. Agreement hides the agreement. Code and Agreement both return
     * to phone entry, which resets authState to Phone.
     */
    @Override
    public void onBackPressed() {

        if(disableBackPressed)
            return;

        switch (authState) {
            case Phone:
                super.onBackPressed();
                break;
            case Code:
                hideInputCodeScreen();
                hideCreatePinCodeScreen();
                hideEnterPinCodeScreen();
                showInputPhoneScreen();
                break;
            case Agreement:
                hideAgreementScreen();
                showInputPhoneScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Clears every pending runnable on the shared handler, including the resend timer and the
     * delayed PIN screen. This happens only when the activity is really finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Forwards every activity result to the default EventBus as an ActivityResultEvent, so
     * subscribers elsewhere can handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }
}
