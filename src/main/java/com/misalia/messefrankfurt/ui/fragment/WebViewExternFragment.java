/*
 * Shows the web page from the url argument in a JavaScript-enabled web view, which is hidden when
 * there is no network or no URL. onCreate reads the url and title arguments before onCreateView
 * builds the view and loads the page. The web view client keeps three flags across its callbacks.
 * Pages reached while redirects are still settling stay inside the view. After the first
 * non-redirect page has finished, links to other paths go to openLink, as does any navigation from
 * a tapped element. Loading progress is shown at page start and hidden at full progress, on pause
 * and on destroy.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class WebViewExternFragment extends AbstractBaseFragment {
    public static final String URL = "url";
    public static final String TITLE = "title";

    private TextView mPlaceholderText;
    private LinearLayout mPlaceholder;
    private WebView mWebView;

    private String mUrl;
    private String mTitle;

    public static WebViewExternFragment newInstance() {
        return new WebViewExternFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_news_details, container, false);

        mPlaceholder = rootView.findViewById(R.id.placeholderLayout);
        mPlaceholderText = rootView.findViewById(R.id.placeholderText);
        mPlaceholderText.setTextColor(getHighlightColor());

        mWebView = rootView.findViewById(R.id.webView);
        MesseFrankfurtApp fairApp = getFairApp();
        // Without network no client is set up and the web view is hidden.
        if (fairApp != null && fairApp.isNetworkAvailable()) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {

                // Set on each in-view load: true when the load happened before a page had settled,
                // so that its finish does not arm openExternal.
                private boolean redirect;
                private boolean loadingFinished;
                // Becomes true after the first page that finishes without being a redirect, and is
                // never reset afterwards.
                private boolean openExternal = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);

                    String originalUrl = mWebView.getOriginalUrl();
                    // && binds tighter than ||. A navigation opens externally when it comes from a
                    // tapped element (hit-test type above 0). It also opens externally once a
                    // non-redirect page has finished and the new path is missing or not part of the
                    // original URL.
                    if (openExternal && loadingFinished && (uri.getPath() == null || !originalUrl.contains(uri.getPath())) || view.getHitTestResult().getType() > 0) {
                        openLink(url, null);
                        return true;
                    } else {

                        // Every path returns true and loads the URL itself, so the web view never
                        // follows a navigation on its own; redirect records whether this load came
                        // before the page settled.
                        if (!openExternal && loadingFinished) {
                            redirect = false;
                            view.loadUrl(url);
                        } else {
                            redirect = true;
                            view.loadUrl(url);
                        }
                        return true;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    loadingFinished = false;
                    showLoadingProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingFinished = true;
                    if (!redirect) {
                        openExternal = true;
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only a main-frame failure hides the web view; failed sub-resources leave the
                    // page shown.
                    if (request.isForMainFrame()) {
                        mWebView.setVisibility(View.GONE);
                    }
                    super.onReceivedError(view, request, error);
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // hideLoadingProgress runs only at 100, so a page that stops early keeps the
                    // indicator until onPause or onDestroy.
                    if (progress == 100) {
                        hideLoadingProgress();
                    }
                }
            });

            loadUrl();

        } else {
            mWebView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Fields that are already set are kept, so the arguments fill only missing values.
            if (mUrl == null) {
                mUrl = arguments.getString(URL);
            }

            if (mTitle == null) {
                mTitle = arguments.getString(TITLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        hideLoadingProgress();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        hideLoadingProgress();
    }

    private void loadUrl() {
        final String url = mUrl;
        // A null or empty URL hides the web view instead of loading.
        if (url != null && !url.isEmpty()) {
            mWebView.loadUrl(url);
        } else {
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        return mTitle;
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}
