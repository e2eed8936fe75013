/*
 * Shows local HTML content from the app assets, or a given URL, in a web view that sends every
 * link tap out as an intent. onResume takes the asset name from the arguments and adds a language
 * suffix. It reads that asset from the fair-specific folder when a fair id is configured and
 * otherwise from the asset root. Content or a base URL set beforehand through the setters skips
 * the asset lookup. showWebsite loads the content against its base URL, or loads the base URL
 * itself when there is no content.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebViewFragment extends AbstractBaseFragment {

    public static final String ASSET_BASE = "file:///android_asset/";

    public static final String ASSET_FILE = "asset_file_name";
    public static final String TITLE = "title";

    private String mAssetFile;
    private String mTitle;

    private WebView mWebView;
    private String mContent;
    private String mBaseUrl;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        mWebView = view.findViewById(R.id.webView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final FairConfiguration fairConfiguration = getFairConfiguration();
        String fairIdConfig = null;
        if (fairConfiguration != null) {
            fairIdConfig = fairConfiguration.getApiFairId();
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (mAssetFile == null) {
                // The language suffix is added only here, so a name passed to setAssetFileName is
                // used as is.
                mAssetFile = addLangToFile(arguments.getString(ASSET_FILE));
            }

            if (mTitle == null) {
                mTitle = arguments.getString(TITLE);
            }
        }

        // Runs only while neither content nor base URL is known, so later resumes reuse what the
        // first one loaded.
        if (mContent == null && mBaseUrl == null && mAssetFile != null) {
            // prefer the fair specific asset, fall back to the common one
            if (fairIdConfig != null) {
                mBaseUrl = String.format("%s%s", ASSET_BASE, fairIdConfig);
                mContent = loadFromAsset(String.format("%s/%s", fairIdConfig, mAssetFile));
            }

            // Also reached when the fair-specific asset could not be read; in that case the root
            // replaces the fair base URL.
            if (mContent == null) {
                mBaseUrl = ASSET_BASE;
                mContent = loadFromAsset(mAssetFile);
            }
        }

        showWebsite(mBaseUrl, mContent);
    }

    /**
     * Inserts "_" plus the lang string before the last dot unless the base name already ends with
     * it. Example, if lang were "de": "about.html" becomes "about_de.html", and "about_de.html"
     * stays unchanged. Null and names without a dot come back unchanged.
     */
    private String addLangToFile(String file) {
        if (file != null && file.contains(".")) {
            String extension = file.substring(file.lastIndexOf(".") + 1);
            String baseName = file.substring(0, file.lastIndexOf("."));

            final String langAdds = String.format("_%s", getString(R.string.lang));
            if (!baseName.endsWith(langAdds)) {
                file = String.format("%s%s.%s", baseName, langAdds, extension);
            }
        }

        return file;
    }

    public void setAssetFileName(String assetFile) {
        mAssetFile = assetFile;
    }

    public void setUrl(String url) {
        this.mBaseUrl = url;
    }

    public void setContent(String url, String content) {
        this.mBaseUrl = url;
        this.mContent = content;
    }

    protected void showWebsite(String baseUrl, String content) {
        mWebView.setWebChromeClient(new WebChromeClient());
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = null;
                if (url.startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    trackContacting(url);
                } else if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    trackContacting(url);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                startIntent(intent);
                return true;
            }
        };
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // With no content, baseUrl itself is loaded as the page.
        if (content == null) {
            mWebView.loadUrl(baseUrl);
        } else {
            mWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF8", null);
        }
    }

    /**
     * Returns the asset text, or null for an empty name or an IOException; onResume relies on that
     * null to try the root location next.
     */
    protected String loadFromAsset(String asset) {
        InputStream is = null;

        try {
            if (!TextUtils.isEmpty(asset)) {
                is = getContext().getAssets().open(asset);
                return FileUtils.getStringFromStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Falls back to the base class title when no title argument was given.
        return mTitle != null ? mTitle : super.getTitle(activity);
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}
