/*
 * Shows a help page in a WebView, with a back button and a loading spinner in a custom title bar.
 * The page address is built from the device locale. onCreate must call initTitleBar before
 * loadFaqPage, because the WebViewClient callbacks use the loadingBar field that initTitleBar
 * assigns. If no network is reported, the activity shows a toast and finishes without loading. The
 * spinner is shown while a page loads and hidden when it finishes or hits a certificate error. On
 * a load error the activity shows the network toast and closes.
 */
package com.welvelix.privatespace.more;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespacefree.R;

import java.util.Locale;

public class FaqActivity extends ThinkActivity {
    static Logger log = new Logger(FaqActivity.class.getSimpleName());
    private ProgressBar loadingBar = null;

    private void initTitleBar() {
        ImageButton backButton = (ImageButton) this.findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaqActivity.this.finish();
            }
        });

        TextView titleTextView = (TextView) this.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.title_message_faq);

        // The right button is made INVISIBLE, so it keeps its layout space, while the splitter is
        // GONE and takes no space.
        View button = this.findViewById(R.id.btn_title_right_button);
        button.setVisibility(View.INVISIBLE);
        ImageView splitter = (ImageView) this.findViewById(R.id.th_iv_title_right_splitter);
        splitter.setVisibility(View.GONE);

        // Callbacks in loadFaqPage dereference this field, so it must be assigned before the page
        // starts loading.
        loadingBar = (ProgressBar) this.findViewById(R.id.pb_loading);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadFaqPage() {

        WebView webView = (WebView) findViewById(R.id.wbFaq);
        // Both parts are lowercased, so a French-Canada locale gives lan=fr and rg=ca; a locale
        // with no country gives an empty rg value.
        String LAN = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        String RG = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());

        String url = String.format("http://help.example/faq/privatespace/?lan=%s&rg=%s", LAN, RG);
        webView.loadUrl(url);
        Log.d("FaqActivity", "URL:" + url);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Passing true also drops cached files on disk, so each visit fetches the page again from
        // the network.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                loadingBar.setVisibility(View.GONE);
                // Any reported load error ends the screen after the toast, so the user is returned
                // to the previous screen rather than left with an error page.
                Toast.makeText(FaqActivity.this, getString(R.string.error_message_network), Toast.LENGTH_SHORT).show();
                FaqActivity.this.finish();
            }

            // Certificate errors are handled by the platform default, which cancels the load
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Unlike onReceivedError, this keeps the activity open and only hides the spinner.
                loadingBar.setVisibility(View.GONE);
            }

        });

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_faq);
        initTitleBar();
        // The same toast-and-finish path as a load error is taken up front, so an offline device
        // never creates the WebView request.
        if (!CommonUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(this, getString(R.string.error_message_network), Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            loadFaqPage();
        }
    }
}
