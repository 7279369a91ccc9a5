/*
 * Help screen built on BaseGameActivity. The subclass supplies the widgets, and onCreate wires
 * them to the base listeners and loads a help page from assets chosen by screen size. Link clicks
 * go through HelpWebViewClient, which sends mailto links to an email app and http or https links
 * to a browser. The browse and rate schemes trigger store actions, and other links load in the
 * WebView itself.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PixLib.StoreInfo;

/**
 * Displays the help page in a WebView.
 */
public abstract class HelpActivity extends BaseGameActivity {

    /**
     * webView and closeButton are required; browseButton and rateButton may be left null and are
     * then not wired.
     */
    public static class HelpViews {
        public WebView webView;
        public ImageButton closeButton;
        // may be null
        public Button browseButton = null;
        public Button rateButton = null;
    }

    private class HelpWebViewClient extends WebViewClient {

        /**
         * Returns true when the link is handled here, so the WebView does not load it. mailto,
         * http, https, browse and rate count as handled even when no app can take the intent, in
         * which case the click does nothing. Other schemes or a missing scheme return false, and
         * the WebView loads the link itself.
         */
        private boolean handleUri(Uri uri) {
            boolean bOverrideOK = false;
            StoreInfo details = getConfig().getDialogHelper(HelpActivity.this);
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (scheme.equals("mailto")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(uri);
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                    bOverrideOK = true;
                }
                else if (scheme.equals("http") || scheme.equals("https")) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(uri);
                    if (webIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(webIntent);
                    }
                    bOverrideOK = true;
                }
                else if (scheme.equals("browse")) {
                    if (details.canBrowse()) details.browse(HelpActivity.this);
                    bOverrideOK = true;
                }
                else if (scheme.equals("rate")) {
                    if (details.canRate()) details.rate(HelpActivity.this, null);
                    bOverrideOK = true;
                }
            }
            return bOverrideOK;
        }
        /**
         * Used from API 24 on; the String overload below covers older devices, and both share
         * handleUri.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(Uri.parse(url));
        }
    }

    protected abstract HelpViews getHelpViews();

    //--------------------------------------------------
    // Activity
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        HelpViews views = this.getHelpViews();

        // connect widget listeners
        if (views.browseButton != null) {
            views.browseButton.setOnClickListener(this.browseListener);
        }
        if (views.rateButton != null) {
            views.rateButton.setOnClickListener(this.rateListener);
        }
        views.closeButton.setOnClickListener(this.closeListener);

        // The large-tablet check comes first and uses the tablet page with default font size 18.
        // Other tablets get the tablet page at the normal size, and everything else gets the phone
        // page.
        if (this.units.isLargeTablet()) {
            views.webView.getSettings().setDefaultFontSize(18);
            views.webView.loadUrl("file:///android_asset/help/Help-tablet.html");
        }
        else if (this.units.isTablet()) {
            views.webView.loadUrl("file:///android_asset/help/Help-tablet.html");
        }
        else {
            views.webView.loadUrl("file:///android_asset/help/Help-phone.html");
        }
        views.webView.setWebViewClient(new HelpWebViewClient());
    }
}
