/*
 * Shows the user's payment requisites as collapsible rows inside a pull-to-refresh container, and
 * opens child screens to create or edit them. On view creation it sets up the menu button, the
 * pull-to-refresh header and the add button, then asks TaxiApi for payment types and requisites.
 * show() sends both requests again. refreshRequisites empties the table, and its success callback
 * adds one row per requisite through createRequisitesEntryView. The paymentTypes field is shared
 * state: it decides, at the moment each row is built, whether that row's edit button is enabled,
 * and it is handed to the create and edit screens.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackPaymentTypes;
import cards.baranka.data.callbacks.ICallbackRequisites;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.activities.MainActivity;
import cards.baranka.utility.StopDetectableScrollView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * A Screen that keeps direct references to its views so that show, hide and the API callbacks can
 * reach them after onViewCreated has run.
 */
public class RequisitesScreen extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonMenu;
    protected TableLayout tableLayout;
    protected StopDetectableScrollView scrollView;
    protected PtrFrameLayout mPtrFrameLayout;
    protected ProgressBar refreshProgress;
    /**
     * Each tap on the add button replaces this with a new instance. backPressed reads whichever
     * instance is current.
     */
    protected CreateRequisiteScreen screenCreateRequisite;
    protected EditRequisiteScreen screenEditRequisite;
    /**
     * Stays null until the first successful getPaymentTypes answer. A failed request leaves it
     * unchanged.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot set to false because the fragment system
        // attaches the returned view itself.
        return inflater.inflate(R.layout.requisites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Заголовок экрана
        TextView requisites_title = view.findViewById(R.id.requisites_title);
        requisites_title.setText(getTitleFromAppPage(AppPage.REQUISITES));

        // Кнопка MENU (hamburger menu)
        this.buttonMenu = view.findViewById(R.id.button_menu_requisites);
        // The drawer opens only when the host activity is a MainActivity. In any other host the
        // tap does nothing.
        this.buttonMenu.setOnClickListener((View v) -> {
            RequisitesScreen requisitesScreen = this;
            if (requisitesScreen.getActivity() instanceof MainActivity) {
                ((MainActivity) requisitesScreen.getActivity()).openNavDrawer();
            }
        });

        this.screen = view.findViewById(R.id.requisites_screen);
        this.tableLayout = view.findViewById(R.id.list_requisites_entries);

        this.refreshProgress = view.findViewById(R.id.refresh_progress_requisites);
        // Alpha 0 hides the progress bar but keeps its space in the layout, unlike View.GONE.
        this.refreshProgress.setAlpha(0f);

        this.mPtrFrameLayout = view.findViewById(R.id.requisites_swipe_container);
        MaterialHeader header = new MaterialHeader(getContext());
        int[] colors = getContext().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        // The header is full width and 150dp tall.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(150)));
        header.setPadding(0, (int) dpToPx(0), 0, (int) dpToPx(10));
        header.setPtrFrameLayout(this.mPtrFrameLayout);
        // The spinner stays for at least 500 ms even when the answer arrives sooner, and the
        // header then takes 500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // With resistance 5, the content moves about one pixel for every five pixels the finger is
        // dragged.
        mPtrFrameLayout.setResistance(5);
        // The refresh threshold is the header height times this ratio: 150 dp × 0.02 = 3 dp of
        // header offset, which with resistance 5 is about 15 dp of finger travel.
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        mPtrFrameLayout.setPullToRefresh(true);

        this.scrollView = view.findViewById(R.id.requisites_scroll);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The check uses the scroll view rather than the content argument, so a pull
                // starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, RequisitesScreen.this.scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload and the scroll back to the top run 100 ms after the refresh begins,
                // on the frame layout's message queue.
                RequisitesScreen.this.mPtrFrameLayout.postDelayed(() -> {
                    RequisitesScreen.this.refreshRequisites();
                    RequisitesScreen.this.scrollView.smoothScrollTo(0, 0);
                }, 100);
            }
        });

        // Экраны создания и редактирования реквизитов
        this.screenCreateRequisite = new CreateRequisiteScreen();
        this.screenCreateRequisite.setRequisiteScreen(this);
        this.screenEditRequisite = new EditRequisiteScreen();
        this.screenEditRequisite.setRequisiteScreen(this);

        // кнопка добавления
        Button buttonAdd = view.findViewById(R.id.button_add_requisite);
        buttonAdd.setOnClickListener((View v) -> {
            RequisitesScreen requisitesScreen = this;
            // A fresh create screen is made on every tap so the form does not carry over input
            // from an earlier visit. It is given the current paymentTypes before it is pushed, and
            // that value is null if the types have not arrived yet.
            requisitesScreen.screenCreateRequisite = new CreateRequisiteScreen();
            requisitesScreen.screenCreateRequisite.setRequisiteScreen(requisitesScreen);
            requisitesScreen.screenCreateRequisite.show(paymentTypes);
            requisitesScreen.pushFragment(requisitesScreen.screenCreateRequisite);
        });

        // Both requests are asynchronous and their order is not fixed. A row built before the
        // payment types arrive gets a disabled edit button, because paymentTypes is still null at
        // that point, so the rows are built again once the types are in.
        getPaymentTypes();
        refreshRequisites();
    }

    /**
     * Обновляет список реквизитов
     */
    public void refreshRequisites() {
        // The table is emptied before the request goes out, so rows from the previous load
        // disappear even when the new request fails.
        tableLayout.removeAllViews();

        TaxiApi.getRequisites(new ICallbackRequisites() {
            @Override
            public void Success(List<ApiResponseGetRequisites.Requisites> list) {
                // refreshComplete is called in all three callbacks, so the pull header closes
                // whatever the outcome.
                RequisitesScreen.this.mPtrFrameLayout.refreshComplete();
                RequisitesScreen.this.scrollView.smoothScrollTo(0, 0);

                Log.d("REQ", "SUCCESS");

                // Rows are added in the order the server returns them. createRequisitesEntryView
                // appends each row itself, so its return value is not needed here.
                for (int i = 0; i < list.size(); i++) {
                    Log.d("REQ", i + ": " + list.get(i).paymentTypeName);

                    // This builds a debug line only, in the form "column->name->nameRu " for each
                    // field. It is not shown to the user.
                    String fieldsA = "";
                    for (int j = 0; j < list.get(i).paymentTypeFields.size(); j++) {
                        fieldsA += list.get(i).paymentTypeFields.get(j).column + "->";
                        fieldsA += list.get(i).paymentTypeFields.get(j).name + "->";
                        fieldsA += list.get(i).paymentTypeFields.get(j).nameRu + " ";
                    }

                    createRequisitesEntryView(list.get(i));
                    Log.d("REQ", "FIELDS: " + fieldsA);
                }
            }

            @Override
            public void fail(String message) {
                Log.d("REQ", "FAIL: " + message);
                RequisitesScreen.this.mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable t) {
                t.printStackTrace();
                Log.d("REQ", "ERR: " + t.getStackTrace());
                RequisitesScreen.this.mPtrFrameLayout.refreshComplete();
            }
        });
    }

    /**
     * Fetches the payment types list that the add button, the edit buttons and the row check
     * depend on. On failure or error it only logs, so the edit buttons stay disabled until a later
     * call succeeds.
     */
    private void getPaymentTypes() {
        TaxiApi.getPaymentTypes(new ICallbackPaymentTypes() {
            @Override
            public void Success(List<ApiResponseGetPaymentTypes.PaymentType> types) {
                // The list is replaced as a whole; the old list is not merged with the new one.
                RequisitesScreen.this.paymentTypes = types;
                // Rows already built did not know these types yet, so they are built again
                if (tableLayout.getChildCount() > 0) refreshRequisites();
            }

            @Override
            public void fail(String message) {
                Log.d("PaymentTypes", "Fail: " + message);
            }

            @Override
            public void error(Throwable t) {
                Log.d("PaymentTypes", "Error: " + t.getMessage());
            }
        });
    }

    @Override
    public void show() {
        // Making the screen visible also reloads both lists. The rows are rebuilt from scratch, so
        // any expanded rows collapse.
        this.screen.setVisibility(View.VISIBLE);
        refreshRequisites();
        getPaymentTypes();
    }

    @Override
    public void hide() {
        this.screen.setVisibility(View.GONE);
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return this.screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when this screen hid itself. It returns false when the press was used up
     * by the create screen, first by closing its payment system picker and otherwise by hiding the
     * create screen.
     */
    public boolean backPressed() {
        if (screenCreateRequisite.isPaymentSystemScreenVisible) {
            screenCreateRequisite.hidePaymentSystemScreen();
            return false;
        }
        if (screenCreateRequisite.isShown()) {
            screenCreateRequisite.hide();
            return false;
        }
        hide();
        return true;
    }

    /**
     * Создает View для реквизита из его описания
     * Добавляет эту View в TableLayout
     *
     * @param requisite - реквизит
     * @return - готовую View
     */
    private View createRequisitesEntryView(ApiResponseGetRequisites.Requisites requisite) {
        RequisitesScreen screenRequisites = this;
        Context context = screenRequisites.getContext();
        // When the fragment has no context, it falls back to the activity, which may also be null
        // once the fragment is detached.
        if (context == null) {
            Log.d("myLog", " createRequisitesEntryView ctx == null getActivity ctx = " + context);
            context = screenRequisites.getActivity();
        }
        try {
            context.toString();
        } catch (Exception e) {
            Log.d("myLog", e.toString());
        }
        // An answer that comes after the screen has left builds no row
        if (context == null) return null;

        Log.d("myLog", " createRequisitesEntryView getContext ctx = " + context);
        // The row is inflated against tableLayout so it gets that parent's layout params, but it
        // is attached only later, at the end of this method.
        View view = LayoutInflater.from(context).inflate(R.layout.requisites_item, this.tableLayout, false);

        //Название реквизита
        TextView name = view.findViewById(R.id.requisite_name);
        name.setText(requisite.paymentTypeName);

        //Номер счета, значение
        String nameAccountNumber = "Номер счета";
        // There is no break, so if several fields have the column "accountNumber", the last one's
        // nameRu wins. If none matches, the Russian default label set just above is kept.
        for (int i = 0; i < requisite.paymentTypeFields.size(); i++) {
            if (requisite.paymentTypeFields.get(i).column.equals("accountNumber")) {
                nameAccountNumber = requisite.paymentTypeFields.get(i).nameRu;
            }
        }

        //Номер счета, заголовок
        TextView reqAccountName = view.findViewById(R.id.requisite_account_number_title);
        reqAccountName.setText(nameAccountNumber);

        //Номер счета
        TextView accountNumber = view.findViewById(R.id.requisite_account_number_value);
        accountNumber.setText(requisite.accountNumber);

        TextView isDefaultText = view.findViewById(R.id.requisite_default);
        // isDefault is a number; any non-zero value shows the default label.
        if(requisite.isDefault!=0) {
            isDefaultText.setVisibility(View.VISIBLE);
        } else {
            isDefaultText.setVisibility(View.GONE);
        }

        final RelativeLayout header = view.findViewById(R.id.requisite_entry_header_layout);
        final ExpandableLayout expandableLayout = view.findViewById(R.id.expandable_requisite_entry);
        final ImageView imageDiamond = view.findViewById(R.id.requisite_entry_diamond);
        final ImageView imageArrow = view.findViewById(R.id.requisite_arrow);

        // Every row starts in the collapsed look, matching the collapse branch of the click
        // handler below.
        header.setBackgroundResource(R.color.transparent);
        imageDiamond.setVisibility(View.GONE);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row counts as open once it is more than 10% expanded. A tap during an opening
                // animation therefore collapses the row instead of restarting the expansion.
                if (expandableLayout.getExpansion() > 0.1) {
                    header.setBackgroundResource(R.color.transparent);
                    imageDiamond.setVisibility(View.GONE);
                    expandableLayout.collapse();
                    imageArrow.setImageResource(R.mipmap.arrow_closed);
                    name.setTextColor(ContextCompat.getColor(RequisitesScreen.this.getContext(), R.color.colorRequisiteNameClosed));
                    isDefaultText.setTextColor(ContextCompat.getColor(RequisitesScreen.this.getContext(), R.color.colorRequisiteDefaultClosed));
                } else {
                    header.setBackgroundResource(R.drawable.green_background);
                    imageDiamond.setVisibility(View.VISIBLE);
                    expandableLayout.expand();
                    imageArrow.setImageResource(R.mipmap.arrow_opened);
                    name.setTextColor(ContextCompat.getColor(RequisitesScreen.this.getContext(), R.color.colorRequisiteNameOpened));
                    isDefaultText.setTextColor(ContextCompat.getColor(RequisitesScreen.this.getContext(), R.color.colorRequisiteDefaultOpened));
                }
            }
        });

        //Кнопка "Изменить реквизиты"
        TextView buttonEdit = view.findViewById(R.id.requisite_edit_button);
        boolean isPaymentTypeExistInGlobalPaymentTypesList = false;
        if (paymentTypes != null) for (int i = 0; i < paymentTypes.size(); i++) {
            // Both ids are compared as strings, ignoring case. For example, a type id of "7"
            // matches a requisite id of 7, because "" + 7 gives "7".
            if (paymentTypes.get(i).bPaymentTypeId.equalsIgnoreCase("" + requisite.bPaymentTypeId)) {
                isPaymentTypeExistInGlobalPaymentTypesList = true;
                break;
            }
        }
        // The state is fixed when the row is built. A later arrival of paymentTypes does not
        // re-enable the button; the refresh it starts does.
        if(!isPaymentTypeExistInGlobalPaymentTypesList) {
            buttonEdit.setAlpha(0.3f);
            buttonEdit.setEnabled(false);
        }

        // This handler runs only when the button is enabled, which requires a match found above,
        // so paymentTypes is not null here.
        buttonEdit.setOnClickListener(v -> {
            Log.d("myLog", "buttonEdit: " + requisite.id + " " + screenRequisites.paymentTypes.toString() + " " + requisite.id + " " + requisite);
            for(int i = 0; i < paymentTypes.size(); i++) {
                Log.d("myLog", "setOnClickListener paymentTypes: " +
                        paymentTypes.get(i).bPaymentTypeId + " " +
                        paymentTypes.get(i).paymentTypeName + " " +
                        paymentTypes.get(i).paymentTypeFields
                );
            }
            // The edit screen is filled with data before it is pushed. Its show call is then
            // posted 100 ms later on a Handler bound to the looper of the thread running this
            // click.
            screenRequisites.screenEditRequisite.setRequisites(paymentTypes, requisite);
            screenRequisites.pushFragment(screenRequisites.screenEditRequisite);
            new Handler().postDelayed(() -> screenEditRequisite.show(), 100);
            Log.d("REQ", "Edit: " + requisite.id);
        });

        //Кнопка "Удалить реквизиты"
        TextView buttonDelete = view.findViewById(R.id.requisite_delete_button);

        buttonDelete.setOnClickListener(v -> {
            // The delete request is sent straight away, with no confirmation. Only a successful
            // answer reloads the list. On fail or error nothing happens and the row stays.
            TaxiApi.removeRequisite(requisite.id, new ICallbackAddRequisite() {
                @Override
                public void success() {
                    refreshRequisites();
                }

                @Override
                public void fail(String message) {

                }

                @Override
                public void error(Throwable t) {

                }
            });
            Log.d("REQ", "Delete: " + requisite.id);
        });

        // The row is appended at the end of the table, so the rows keep the order in which this
        // method is called.
        this.tableLayout.addView(view);
        return view;
    }
}
