/*
 * Shows the user's saved payment requisites as a pull-to-refresh list of expandable rows, each
 * with edit and delete actions, and opens the create and edit screens on top of it. onViewCreated
 * wires the views and starts two independent server requests: one for payment types, kept in
 * paymentTypes, and one for requisites, which adds one row per entry to tableLayout. A row's edit
 * button is enabled only when its payment type id is found in paymentTypes, so the payment-type
 * handler rebuilds rows that already exist. Deleting a requisite and show() both trigger a fresh
 * load. backPressed closes the create screen's payment-system view first, then the create screen,
 * and only then this screen.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cards.baranka.JumpApplication;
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

public class RequisitesScreenNew extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonMenu;
    protected ProgressBar refreshProgress;
    protected StopDetectableScrollView scrollView;
    protected TableLayout tableLayout;
    protected PtrFrameLayout mPtrFrameLayout;
    protected CreateRequisiteScreenNew screenCreateRequisite;
    protected EditRequisiteScreenNew screenEditRequisite;
    /**
     * Null until the first getPaymentTypes success. It is read when rows are built and when the
     * create or edit screen is shown, so a click before the response arrives hands those screens
     * null.
     */
    private List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.requisites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        ((TextView) view.findViewById(R.id.requisites_title))
                .setText(getTitleFromAppPage(AppPage.REQUISITES));

        buttonMenu = view.findViewById(R.id.button_menu_requisites);
        buttonMenu.setOnClickListener( o -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });

        screen = view.findViewById(R.id.requisites_screen);
        tableLayout = view.findViewById(R.id.list_requisites_entries);

        refreshProgress = view.findViewById(R.id.refresh_progress_requisites);
        // The progress bar is hidden by full transparency rather than by visibility, so it still
        // takes its place in the layout.
        refreshProgress.setAlpha(0);

        mPtrFrameLayout = view.findViewById(R.id.requisites_swipe_container);
        final MaterialHeader header = new MaterialHeader(getContext());
        int[] colors = getContext().getResources().getIntArray(R.array.pull_to_refresh_colors);
        header.setColorSchemeColors(colors);
        // The header is full width and 150 dp tall.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(150)));
        header.setPadding(0, (int) dpToPx(0), 0, (int) dpToPx(10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        // The header stays for at least 500 ms of loading, and closing it takes 500 ms.
        mPtrFrameLayout.setLoadingMinTime(500);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        // A resistance of 5 makes the header move more slowly than the finger while pulling.
        mPtrFrameLayout.setResistance(5f);
        // A refresh starts once the pull passes 2% of the header height: with the 150 dp header
        // that is 3 dp.
        mPtrFrameLayout.setRatioOfHeaderHeightToRefresh(0.02f);
        mPtrFrameLayout.setPullToRefresh(true);
        scrollView = view.findViewById(R.id.requisites_scroll);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only when scrollView, not the content view passed in, is
                // scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload runs 100 ms after the pull is released; refreshRequisites clears the
                // table at once, before the response.
                mPtrFrameLayout.postDelayed(() -> {
                        refreshRequisites();
                        scrollView.smoothScrollTo(0, 0);
                }, 100);
            }
        });

        // Both child screens are created here, so backPressed can query screenCreateRequisite
        // before any add click. The edit screen instance is reused for every row.
        screenCreateRequisite = new CreateRequisiteScreenNew();
        screenCreateRequisite.setRequisiteScreen(RequisitesScreenNew.this);

        screenEditRequisite = new EditRequisiteScreenNew();
        screenEditRequisite.setRequisiteScreen(RequisitesScreenNew.this);

        view.findViewById(R.id.button_add_requisite).setOnClickListener((v) -> {
            // Each add click replaces the create screen with a new instance, so every push gets a
            // fresh fragment.
            screenCreateRequisite = new CreateRequisiteScreenNew();
            screenCreateRequisite.setRequisiteScreen(RequisitesScreenNew.this);
            pushFragment(screenCreateRequisite);
            // show runs 100 ms after pushFragment, through a Handler bound to the thread that
            // handled the click; paymentTypes is read when it runs, not at click time.
            new Handler()
                .postDelayed(()->{
                    screenCreateRequisite.show(paymentTypes);
                }, 100);
        });
        // Both calls are asynchronous. If the requisites arrive before the payment types, every
        // row is built with paymentTypes null and its edit button disabled, so getPaymentTypes
        // builds the rows again.
        getPaymentTypes();
        refreshRequisites();
    }

    public void refreshRequisites() {
        // Rows appear only when the response arrives; on fail or error the table stays empty.
        tableLayout.removeAllViews();
        TaxiApi.getRequisites(new ICallbackRequisites() {
            @Override
            public void Success(@NonNull List<ApiResponseGetRequisites.Requisites> responseRequisites) {
                // Every outcome, success, fail and error, calls refreshComplete so the pull header
                // closes.
                mPtrFrameLayout.refreshComplete();
                scrollView.smoothScrollTo(0,0);
                Log.d("REQ", "SUCCESS");
                for (int i = 0; i < responseRequisites.size(); i++) {
                    Log.d("REQ", i + ": " + responseRequisites.get(i).paymentTypeName);
                    // The fields string is built only for the log: for one field with column
                    // accountNumber it reads "accountNumber->name->nameRu " with that field's
                    // values.
                    String fields = "";
                    for (int j = 0; j < responseRequisites.get(i).paymentTypeFields.size(); j++) {
                        fields += responseRequisites.get(i).paymentTypeFields.get(j).column + "->";
                        fields += responseRequisites.get(i).paymentTypeFields.get(j).name + "->";
                        fields += responseRequisites.get(i).paymentTypeFields.get(j).nameRu + " ";
                    }

                    // createRequisitesEntryView both builds the row and appends it to tableLayout;
                    // its return value is not needed here.
                    createRequisitesEntryView(responseRequisites.get(i));
                    Log.d("REQ", "FIELDS: " + fields);
                }
            }

            @Override
            public void fail(String errorMsg) {
                Log.d("REQ", "FAIL: " + errorMsg);
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
                Log.d("REQ", "ERR: " + e.getStackTrace());
                mPtrFrameLayout.refreshComplete();
            }
        });
    }

    private void getPaymentTypes() {
        TaxiApi.getPaymentTypes(new ICallbackPaymentTypes() {
            @Override
            public void Success(@NonNull List<ApiResponseGetPaymentTypes.PaymentType> responsePaymentTypes) {
                // Stored before the check below, so the rebuilt rows see the new list.
                paymentTypes = responsePaymentTypes;
                // Rows already built did not know these types yet, so they are built again
                if (tableLayout.getChildCount() > 0) refreshRequisites();
            }

            @Override
            public void fail(String errorMsg) {
                Log.d("PaymentTypes", "Fail: " + errorMsg);
            }

            @Override
            public void error(Throwable e) {
                Log.d("PaymentTypes", "Error: " + e.getMessage());
            }
        });
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
        refreshRequisites();
        // Requisites are requested before payment types here, the reverse of onViewCreated; either
        // order reaches the same result because of the rebuild in getPaymentTypes.
        getPaymentTypes();
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
    }

    /**
     * Returns true only when this screen itself hides; false means a child screen took the back
     * press. The checks run from the innermost view outward.
     */
    public boolean backPressed() {
        if (screenCreateRequisite.isPaymentSystemScreenVisible) {
            screenCreateRequisite.hidePaymentSystemScreen();
            return false;
        } else if (screenCreateRequisite.isShown()) {
            screenCreateRequisite.hide();
            return false;
        } else {
            hide();
            return true;
        }
    }

    private View createRequisitesEntryView(ApiResponseGetRequisites.Requisites reqObj) {
        Context context = getContext();

        if (context == null) {
            context = getActivity();
        }
        try {
            context.toString();
        } catch (Exception e) {
            Log.d("myLog", e.toString());
        }

        // Rows are inflated with the application context, not the fragment's context.
        LayoutInflater inflater = LayoutInflater.from(JumpApplication.Companion.getApplicationContext());

        View rootView = inflater.inflate(R.layout.requisites_item, tableLayout, false);

        final TextView name = rootView.findViewById(R.id.requisite_name);
        name.setText(reqObj.paymentTypeName);

        // Built-in label used when no field has column "accountNumber"; if several fields match,
        // the last one's nameRu wins.
        String accountName = "Номер счета";

        for (int i = 0; i < reqObj.paymentTypeFields.size(); i++) {
            if (reqObj.paymentTypeFields.get(i).column.equals("accountNumber")) {
                accountName = reqObj.paymentTypeFields.get(i).nameRu;
            }
        }

        ((TextView) rootView.findViewById(R.id.requisite_account_number_title))
            .setText(accountName);
        ((TextView) rootView.findViewById(R.id.requisite_account_number_value))
            .setText(reqObj.accountNumber);

        final TextView isDefaultText = rootView.findViewById(R.id.requisite_default);
        // Any non-zero isDefault marks the requisite as default.
        if (reqObj.isDefault != 0) {
            isDefaultText.setVisibility(View.VISIBLE);
        } else {
            isDefaultText.setVisibility(View.GONE);
        }

        final RelativeLayout header = rootView.findViewById(R.id.requisite_entry_header_layout);

        final ExpandableLayout expandableLayout = rootView.findViewById(R.id.expandable_requisite_entry);

        final ImageView diamond = rootView.findViewById(R.id.requisite_entry_diamond);
        final ImageView arrow = rootView.findViewById(R.id.requisite_arrow);

        // Every row starts collapsed: transparent header, no diamond.
        header.setBackgroundResource(R.color.transparent);
        diamond.setVisibility(View.GONE);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An expansion above 0.1 counts as expanded, so a tap during an animation at 0.5
                // collapses the row while one at 0.05 expands it.
                if (expandableLayout.getExpansion() > 0.1) {//is expanded
                    header.setBackgroundResource(R.color.transparent);
                    diamond.setVisibility(View.GONE);
                    expandableLayout.collapse();
                    arrow.setImageResource(R.mipmap.arrow_closed);
                    name.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteNameClosed));
                    isDefaultText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteDefaultClosed));
                } else {
                    header.setBackgroundResource(R.drawable.green_background);
                    diamond.setVisibility(View.VISIBLE);
                    expandableLayout.expand();
                    arrow.setImageResource(R.mipmap.arrow_opened);
                    name.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteNameOpened));
                    isDefaultText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRequisiteDefaultOpened));
                }
            }
        });

        TextView editButton = rootView.findViewById(R.id.requisite_edit_button);
        boolean isPaymentTypeExistForEdit = false;
        if (paymentTypes != null) {
            for (int i = 0; i < paymentTypes.size(); i++) {
                // The requisite's id is turned into a string and compared ignoring case, so a
                // requisite id of 7 matches a payment type id "7".
                if (paymentTypes.get(i).bPaymentTypeId.equalsIgnoreCase(reqObj.bPaymentTypeId + "")) {
                    isPaymentTypeExistForEdit = true;
                    break;
                }
            }
        }
        if (!isPaymentTypeExistForEdit) {
            // The button is faded to 30% opacity and disabled; it is never re-enabled here, only
            // replaced when the rows are rebuilt.
            editButton.setAlpha(0.3f);
            editButton.setEnabled(false);
        }
        editButton.setOnClickListener((v) -> {
            // The edit screen receives the data before it is pushed and again when shown 100 ms
            // later, together with its plain show().
            screenEditRequisite.setRequisites(paymentTypes, reqObj);
            pushFragment(screenEditRequisite);
            new Handler()
                    .postDelayed(()->{
                        screenEditRequisite.show(paymentTypes, reqObj);
                        screenEditRequisite.show();
                    }, 100);
            Log.d("REQ", "Edit: " + reqObj.id);
        });

        TextView deleteButton = rootView.findViewById(R.id.requisite_delete_button);
        deleteButton.setOnClickListener((v) -> {
            // The delete request is sent at once, without confirmation. The list reloads only on
            // success; fail and error do nothing, so the row stays.
            TaxiApi.removeRequisite(reqObj.id, new ICallbackAddRequisite() {
                @Override
                public void success() {
                    refreshRequisites();
                }

                @Override
                public void error(Throwable e) {
                }

                @Override
                public void fail(String errorMsg) {
                }
            });
            Log.d("REQ", "Delete: " + reqObj.id);
        });

        tableLayout.addView(rootView);
        return rootView;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        // Visibility is read from the root layout, which show and hide toggle.
        return screen.getVisibility() == View.VISIBLE;
    }
}
