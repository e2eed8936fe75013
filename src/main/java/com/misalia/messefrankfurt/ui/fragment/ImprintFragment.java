/*
 * Shows the imprint in a web view and fills the "${{URLCOLOR}}" placeholder of the loaded asset
 * with the fair's highlight color.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.text.TextUtils;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class ImprintFragment extends WebViewFragment {

    public static ImprintFragment newInstance() {
        ImprintFragment fragment = new ImprintFragment();

        return fragment;
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.menu_entry_imprint);
    }

    @Override
    protected String loadFromAsset(String assetName) {
        // The base loader supplies the text; empty content is returned unchanged, and without a
        // configured highlight color the placeholder stays in the text as it is.
        String content = super.loadFromAsset(assetName);

        if (!TextUtils.isEmpty(content)) {
            FairConfiguration config = getFairConfiguration();
            String highlightColor = null;
            if (config != null && config.getStyle() != null) {
                highlightColor = config.getStyle().getHighlightColor();
            }
            if (!TextUtils.isEmpty(highlightColor)) {
                content = content.replace("${{URLCOLOR}}", highlightColor);
            }
        }
        return content;
    }
}
