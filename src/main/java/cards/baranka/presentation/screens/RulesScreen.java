package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.CustomContactsController;
import cards.baranka.R;
import cards.baranka.presentation.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the licence.html asset in a WebView, with a menu button that opens the navigation drawer.
 */
public class RulesScreen extends Screen {
    protected RelativeLayout screen;
    protected WebView agreementText;
    protected ImageButton buttonMenu;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rules, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonMenu = view.findViewById(R.id.button_rules_menu);
        buttonMenu.setOnClickListener( o -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openNavDrawer();
            }
        });

        screen = view.findViewById(R.id.rules_screen);

        agreementText = view.findViewById(R.id.text_agreement);
        // This URL load is later replaced by the loadDataWithBaseURL call in updateAgreementWithContactsInfo.
        // If reading the asset fails, this page stays.
        agreementText.loadUrl("file:///android_asset/licence.html");
        // Properties of webView
        WebSettings webSettings = agreementText.getSettings();
        // sets font size
        int fontSize = (int) getContext().getResources()
            .getDimension(R.dimen.default_webview_txtsize);

        webSettings.setDefaultFontSize( fontSize);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls( false);
            webSettings.setDisplayZoomControls( false);

        updateAgreementWithContactsInfo();
    }

    private void updateAgreementWithContactsInfo() {
        String responseData;

        try {
            InputStream is = getContext().getApplicationContext().getAssets()
                .open("licence.html");
            responseData = CustomContactsController.convertToString( is);

            // The page is given no base URL, so relative references don't resolve against the
            // asset folder as they do with loadUrl. The text goes as it is, in UTF-8, not as
            // percent-encoded data.
            agreementText.loadDataWithBaseURL( null, responseData, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
        // Hiding goes through the back-press path instead of changing the screen's visibility.
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
